/*
 * Recovers relay credentials by logging in to the server with the device id. A blank device id or
 * blank server base fails before any network call. On a successful login the token goes first to
 * the shared auth interceptor and then to prefs. Only then is the first relay candidate persisted,
 * locked, and pushed into RelayKeyHolder. The result reports whether that base and key pair
 * differs from what was stored before, and any thrown error becomes a failure result.
 */
package com.talbelix.tjpz.data.remote

/**
 * 从服务器自愈拿 Key：用设备号调设备自动登录。
 * 成功则保存登录信息，并把 relays 第一项的 base+key 落盘、锁定中转。
 */
internal suspend fun RelayPairingEngine.healFromServerRequest(
    deviceId: String,
): RelayPairingEngine.HealResult {
    if (deviceId.isBlank()) {
        return RelayPairingEngine.HealResult(
            ok = false, message = "设备号缺失，无法自愈",
        )
    }
    // The fallback URL applies only when nothing is stored, so the blank check below catches a
    // stored empty or whitespace value after trimming.
    val serverBase = prefs.getServerBase("https://server.example")
        .trim().trimEnd('/')
    if (serverBase.isBlank()) {
        return RelayPairingEngine.HealResult(
            ok = false, message = "未配置服务器地址",
        )
    }
    return try {
        val api = ApiFactory.serverRetrofit(serverBase, ApiFactory.authInterceptor())
            .create(AuthApi::class.java)
        val resp = api.deviceAutoLogin(
            DeviceAutoLoginRequest(deviceId = deviceId),
        )
        // Success needs code 0 and non-null data; a code of 401 with a blank message yields the
        // message "401".
        if (resp.code != 0 || resp.data == null) {
            // 服务器拒绝或未返回数据，把原因交给调用方。
            RelayPairingEngine.HealResult(
                ok = false,
                message = resp.message.orEmpty().ifBlank { resp.code.toString() },
            )
        } else {
            val token = resp.data.token
            // The interceptor gets the token before prefs are written, so later server calls built
            // with it are authenticated.
            ApiFactory.authInterceptor().updateToken(token)
            prefs.saveAuth(
                token = token,
                username = resp.data.user?.username.orEmpty(),
                name = resp.data.user?.name.orEmpty(),
            )
            val first = resp.data.relays.toDomainCandidates().firstOrNull()
            // Only the first candidate is considered, and a blank base is treated like no relay:
            // the login still counts as ok, with no relay fields.
            if (first == null || first.base.isBlank()) {
                // 已登录，但服务器没有下发可用的中转。
                RelayPairingEngine.HealResult(
                    ok = true,
                    message = "",
                )
            } else {
                val prevBase = prefs.getRelayBase("")
                val prevKey = prefs.getRelayKey("")
                // Either field differing sets changed: the same base with a new key gives true.
                // With nothing stored, the defaults are empty strings against a non-blank base, so
                // first pairing gives true.
                val changed = !(first.base == prevBase && first.key == prevKey)
                prefs.setRelayBase(first.base)
                prefs.setRelayKey(first.key)
                prefs.setRelayLocked(true)
                // The in-memory key holder is updated after the prefs, keeping it in step with
                // what was just saved.
                RelayKeyHolder.update(first.key)
                RelayPairingEngine.HealResult(
                    ok = true, relayBase = first.base, relayKey = first.key,
                    changed = changed,
                )
            }
        }
    } catch (e: Throwable) {
        RelayPairingEngine.HealResult(
            ok = false,
            message = "无法连接服务器：${e.message ?: e.javaClass.simpleName}",
        )
    }
}
