package cc.jalbelor.amachiromaker.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 须知弹窗的正文。 */
@Composable
fun ToriiNoticeText() {
    Text(
        "素材的版权归原作者所有，做好的图请勿商用或冒充原创。\n" +
            "本工具完全离线：搭配、预设和保存的图片都只留在这台设备上，不会上传到任何地方。",
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** 关于弹窗的正文。 */
@Composable
fun ToriiAboutText() {
    Text(
        "一个离线运行的原生捏脸小工具：选部位、换颜色，随手搭配。\n" +
            "可以把预览保存成 PNG，分图层保存成 PSD 或 SVG，也能导出、载入搭配预设。",
        style = MaterialTheme.typography.bodyMedium,
    )
}
