/*
 * Builds the app's navigation graph, which starts at login, and remembers the last visited page
 * across launches. rememberLastRoute adds a destination listener that saves the current route and
 * its parent to prefs. At start it reads the saved pair only when prefs report a binding, and
 * rebuilds the back stack by navigating through the prerequisite chain from restoreChainFor.
 * Saving stays off until that restore coroutine finishes. Back actions use backTo, which pops the
 * stack or navigates to a fallback route when nothing can be popped.
 */
package com.talbelix.tjpz.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.ui.asn.AsnBoxScreen
import com.talbelix.tjpz.ui.asn.AsnSortScreen
import com.talbelix.tjpz.ui.fba.FbaPackScreen
import com.talbelix.tjpz.ui.home.HomeScreen
import com.talbelix.tjpz.ui.login.LoginScreen
import com.talbelix.tjpz.ui.records.BizRecordsScreen
import com.talbelix.tjpz.ui.records.RecordsScreen
import com.talbelix.tjpz.ui.register.RegisterScreen
import kotlinx.coroutines.launch

/** 把路由模板的 `{name}` 占位替换成该 entry 的 arguments 实值；非模板路由直接返回。
 *  无 arguments 或仍有未替换的占位 → null */
private fun NavBackStackEntry.navigableRoute(): String? {
    // A destination without a route pattern cannot be rebuilt, so it yields null and is neither
    // saved nor used as a parent.
    val pattern = destination.route ?: return null
    if (!pattern.contains('{')) return pattern
    val args = arguments ?: return null
    var out = pattern
    // For example, "bizrecords/{docType}" with docType "fba" becomes "bizrecords/fba". A key whose
    // getString is null is skipped, so its placeholder stays and the result is null.
    for (key in args.keySet()) out = out.replace("{$key}", args.getString(key) ?: continue)
    return out.takeIf { !it.contains('{') }
}

/** 业务记录页对应的作业页：fba → fba，其余 → asn/box */
private fun bizWorkRoute(docType: String): String = when (docType) {
    "fba" -> "fba"
    else -> "asn/box"
}

/** 恢复某路由前需先入栈的前置页链 */
private fun restoreChainFor(route: String): List<String> = when {
    // The doc type is the text after the last slash, so "bizrecords/fba" gives [home, fba] and
    // "bizrecords/asn" gives [home, asn/box].
    route.startsWith("bizrecords/") -> listOf("home", bizWorkRoute(route.substringAfterLast('/')))
    route.startsWith("records/") -> listOf("home", "register", "records")
    route == "records" -> listOf("home", "register")
    route == "register" || route == "asn/box" || route == "asn/sort" || route == "fba" -> listOf("home")
    else -> emptyList()
}

private fun NavController.backTo(fallback: String) {
    // popBackStack returns false when nothing can be popped, for example on a screen whose back
    // stack holds no earlier page, so the fallback screen is pushed instead.
    if (!popBackStack()) navigate(fallback) { launchSingleTop = true }
}

/** 记住上次停留页：每次路由变化落盘「当前路由 + 上一页」（配置页不记）；进 App 时若已绑定则读盘恢复——
 *  先入前置链([restoreChainFor])再入目标，首个跳转把 login 推出栈，各屏 singleTop。
 *  `ready` 闩住：恢复跳转全部结束前不落盘。 */
@Composable
private fun rememberLastRoute(nav: NavController) {
    val app = LocalContext.current.applicationContext as TjpzApp
    val scope = rememberCoroutineScope()
    DisposableEffect(nav) {
        // This flag is local to this effect and is set only once the restore coroutine ends,
        // whether or not a route was restored.
        var ready = false
        val listener = NavController.OnDestinationChangedListener { _, _, _ ->
            if (!ready) return@OnDestinationChangedListener // 恢复跳转结束前不落盘
            val route = nav.currentBackStackEntry?.navigableRoute()
            // A parent that is a config page is dropped, so a restored stack never rebuilds a
            // config page below the target.
            val parent = nav.previousBackStackEntry?.navigableRoute()?.takeUnless { Routes.isConfigPage(it) }
            val keep = route.takeUnless { Routes.isConfigPage(it) }
            // The parent is kept only with a non-null current route. Leaving for a config page or
            // an unbuildable route therefore saves null for both. Write errors are swallowed.
            scope.launch { runCatching { app.prefs().saveLastRoute(keep, if (keep == null) null else parent) } }
        }
        nav.addOnDestinationChangedListener(listener)
        scope.launch {
            // 仅在已绑定(prefs.isBound)时恢复
            val saved = runCatching {
                // When prefs report no binding, saved is null, nothing is restored, and saving is
                // still enabled afterwards.
                if (!app.prefs().isBound()) null
                else app.prefs().getLastRoute()?.let { it to app.prefs().getLastParent() }
            }.getOrNull()
            val route = saved?.first
            val parent = saved?.second
            if (!route.isNullOrBlank() && !Routes.isConfigPage(route)) {
                // For example, route "bizrecords/asn" with parent "asn/box" gives [home] + asn/box
                // + bizrecords/asn. distinct removes repeats, so parent "home" gives [home,
                // route].
                val chain = buildList {
                    if (!parent.isNullOrBlank()) {
                        addAll(restoreChainFor(parent))
                        add(parent)
                    } else addAll(restoreChainFor(route))
                    add(route)
                }.distinct()
                // If one navigate call throws, the rest of the chain is skipped but ready is still
                // set.
                runCatching {
                    chain.forEachIndexed { i, r ->
                        nav.navigate(r) {
                            // Only the first step removes login from the stack, so Back from the
                            // restored chain never returns to login.
                            if (i == 0) popUpTo("login") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            }
            ready = true
        }
        onDispose { nav.removeOnDestinationChangedListener(listener) }
    }
}

@Composable
fun TjpzNavHost() {
    val nav = rememberNavController()
    rememberLastRoute(nav)
    // Login is always composed first; a restore then moves away from it.
    NavHost(navController = nav, startDestination = "login") {
        composable("login") {
            LoginScreen(onLoggedIn = {
                nav.navigate("home") { popUpTo("login") { inclusive = true }; launchSingleTop = true }
            })
        }
        composable("home") {
            HomeScreen(
                onOpenRefund = { nav.navigate("register") },
                onOpenAsnBox = { nav.navigate("asn/box") },
                onOpenAsnSort = { nav.navigate("asn/sort") },
                onOpenFba = { nav.navigate("fba") },
                onBackToLogin = {
                    // 退出 = 返回登录页
                    nav.navigate("login") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
                },
            )
        }
        composable("register") {
            RegisterScreen(onOpenRecords = { nav.navigate("records") }, onBack = { nav.backTo("home") })
        }
        // Records screen falls back to register when opened with nothing below it.
        composable("records") { RecordsScreen(onBack = { nav.backTo("register") }) }
        composable("asn/box") {
            AsnBoxScreen(
                onBack = { nav.backTo("home") },
                onOpenRecords = { nav.navigate(Routes.bizRecords("asn")) },
            )
        }
        composable("asn/sort") {
            AsnSortScreen(
                onBack = { nav.backTo("home") },
                onOpenRecords = { nav.navigate(Routes.bizRecords("asn")) },
            )
        }
        composable("fba") {
            FbaPackScreen(
                onBack = { nav.backTo("home") },
                onOpenRecords = { nav.navigate(Routes.bizRecords("fba")) },
            )
        }
        composable(
            "bizrecords/{docType}",
            arguments = listOf(navArgument("docType") { type = NavType.StringType }),
        ) { entry ->
            // 缺参数时按空串处理，返回时落到 asn/box
            val docType = entry.arguments?.getString("docType").orEmpty()
            // An empty or unknown doc type returns to asn/box, matching the chain restoreChainFor
            // builds.
            BizRecordsScreen(docType = docType, onBack = { nav.backTo(bizWorkRoute(docType)) })
        }
    }
}
