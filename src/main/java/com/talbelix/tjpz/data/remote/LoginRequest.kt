/*
 * Carries a username and password; type defaults to "admin" when left out.
 */
package com.talbelix.tjpz.data.remote

data class LoginRequest(val username: String, val password: String, val type: String = "admin")
