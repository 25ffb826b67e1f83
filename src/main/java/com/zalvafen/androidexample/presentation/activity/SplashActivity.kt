/*
 * Startup screen that refreshes configuration on the IO dispatcher, logs the source and elapsed
 * time, and asks the config monitor for a gate action. A maintenance gate closes the screen.
 * Otherwise `MailAccountViewModel` is asked to restore the startup destination. `render` observes
 * the view model's state; once a destination appears, it maps it to `MainActivity` or
 * `LoginActivity`, marks the event handled, launches the target and finishes.
 */
package com.zalvafen.androidexample.presentation.activity

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zalvafen.androidexample.common.ConfigGateAction
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.databinding.ActivitySplashBinding
import com.zalvafen.androidexample.presentation.base.BaseActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailAccountDestination
import com.zalvafen.androidexample.presentation.viewmodel.MailAccountUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailAccountViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 启动页 Activity，负责加载启动配置并决定跳首页或登录页。 */
class SplashActivity : BaseActivity<ActivitySplashBinding>() {
    companion object { private const val TAG = "SplashActivity" }

    private lateinit var viewModel: MailAccountViewModel

    /** 创建启动页视图绑定对象。 */
    override fun createBinding(): ActivitySplashBinding = ActivitySplashBinding.inflate(layoutInflater)
    /** 初始化 ViewModel 并尝试恢复可进入的账号页面。 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `ViewModelProvider(this)` returns the same view model across configuration changes, so a
        // restored destination survives rotation.
        viewModel = ViewModelProvider(this)[MailAccountViewModel::class.java]
        // The observer is registered before loading starts, so the destination set by
        // `restoreStartupDestination` reaches `render`.
        viewModel.uiState.observe(this, ::render)
        loadConfigAndRestoreDestination()
    }

    /** 加载启动配置，维护状态下关闭页面，否则恢复启动目标页面。 */
    private fun loadConfigAndRestoreDestination() {
        lifecycleScope.launch {
            // `elapsedRealtime` is monotonic, so the logged duration is unaffected by wall-clock
            // changes during the refresh.
            val startedAtMs = SystemClock.elapsedRealtime()
            // 在 IO 线程刷新配置，避免阻塞主线程。
            val configResult = withContext(Dispatchers.IO) {
                ConfigComponent.repository.refreshConfig()
            }
            Log.i(
                TAG,
                "启动配置检查完成: source=${configResult.source}, durationMs=${SystemClock.elapsedRealtime() - startedAtMs}",
            )
            val gateAction = ConfigComponent.monitor.onStartupConfigLoaded(configResult)
            // Under maintenance the screen finishes without navigating, and `return@launch` skips
            // restoring any destination.
            if (gateAction == ConfigGateAction.MAINTENANCE) {
                finish()
                return@launch
            }
            viewModel.restoreStartupDestination(applicationContext)
        }
    }

    /** 根据目标页面状态启动对应页面并消费事件。 */
    private fun render(state: MailAccountUiState) {
        // A null destination means there is nothing to navigate to yet, so `render` ignores that
        // state.
        val destination = state.destination ?: return
        val target = when (destination) {
            MailAccountDestination.MAILBOX -> MainActivity::class.java
            MailAccountDestination.CONFIGURATION -> LoginActivity::class.java
        }
        // The event is consumed before launching. LiveData replays the latest value to a
        // re-activated observer, so a destination left set could start the target twice.
        viewModel.onDestinationHandled()
        startActivity(Intent(this, target))
        // Finishing removes the splash from the back stack, so pressing back from the target does
        // not return to it.
        finish()
    }
}
