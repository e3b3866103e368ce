package com.zenvibex.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 引导页内容：每页一个功能，带跳转的页可直接去对应标签页。 */
private val demoPages = listOf(
    DemoPage("欢迎使用 ZenviBex", "把电脑里的歌变成 K 歌伴奏：导入后自动分离人声与伴奏、识别歌词。"),
    DemoPage(
        "演唱台",
        "选择文件夹导入歌曲，点「开始演唱」跟着逐字歌词唱；升降调、变速和音量随时可调。",
        cta = "去演唱台",
        route = "stage_tab",
    ),
    DemoPage("播放列表", "右下角的圆形按钮打开播放列表窗口；任务中心里能看到扫描和伴奏处理的进度。"),
    DemoPage("工具箱", "歌曲裁剪、串烧、专辑与 AI 翻唱都在工具箱里。", cta = "打开工具箱", route = "toolbox"),
    DemoPage("每天免费唱 5 首", "试用期间每天可免费演唱 5 首，零点刷新；升级后无限演唱并可导出伴奏。"),
)

/**
 * 首次引导：半透明遮罩上的分页卡片。「跳过」或最后一页「开始使用」调 [onDismiss]；
 * 页面的 CTA 先跳转到 [DemoPage.route]（[onNavigate]）再关闭引导。
 */
@Composable
fun OnboardingHost(onDismiss: () -> Unit, onNavigate: (String) -> Unit) {
    val pagerState = rememberPagerState { demoPages.size }
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            // 遮罩吞掉点击，引导期间下层界面不可操作
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(480.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, content = DemoOverlaySingletons.skipLabelLambda)
            }
            Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                HorizontalPager(state = pagerState, modifier = Modifier.height(220.dp)) { index ->
                    val page = demoPages[index]
                    Column(
                        modifier = Modifier.fillMaxSize().padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    ) {
                        Text(page.title, style = MaterialTheme.typography.headlineSmall)
                        Text(page.subtitle, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                        if (page.cta != null && page.route != null) {
                            OutlinedButton(onClick = { onNavigate(page.route); onDismiss() }) { Text(page.cta) }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                repeat(demoPages.size) { i ->
                    val selected = pagerState.currentPage == i
                    Box(
                        Modifier.size(if (selected) 10.dp else 8.dp)
                            .background(if (selected) Color.White else Color.White.copy(alpha = 0.4f), CircleShape)
                            .clickable { scope.launch(block = ScrollToPageSuspend(pagerState, i)) },
                    )
                }
            }
            val last = pagerState.currentPage == demoPages.lastIndex
            Button(
                onClick = { if (last) onDismiss() else scope.launch(block = ScrollToNextPageSuspend(pagerState)) },
                modifier = Modifier.padding(top = 16.dp),
            ) { Text(if (last) "开始使用" else "下一步") }
        }
    }
}
