/*
 * Holds a token, a nullable user and a relay candidate list that defaults to null.
 */
package com.talbelix.tjpz.data.remote

data class LoginData(val token: String, val user: UserInfo?, val relays: List<RelayCandidateDto>? = null)
