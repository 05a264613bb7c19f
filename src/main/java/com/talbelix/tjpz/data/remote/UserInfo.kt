/*
 * Plain data holder for a user's id, username, name, role and type.
 */
package com.talbelix.tjpz.data.remote

data class UserInfo(
    val id:       String,
    val username: String,
    val name:     String,
    val role:     String,
    val type:     String
)
