/*
 * Declares the Retrofit auth endpoints as suspend POST calls for password login, device login,
 * device auto-login and device provisioning. Each one sends a request body and returns an
 * ApiEnvelope that wraps its data.
 */
package com.talbelix.tjpz.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<LoginData>

    @POST("api/auth/device-login")
    suspend fun deviceLogin(@Body body: DeviceLoginRequest): ApiEnvelope<LoginData>

    @POST("api/auth/device-auto-login")
    suspend fun deviceAutoLogin(@Body body: DeviceAutoLoginRequest): ApiEnvelope<LoginData>

    @POST("api/auth/device-provision")
    suspend fun deviceProvision(@Body body: DeviceProvisionRequest): ApiEnvelope<DeviceProvisionData>
}
