package com.talbelix.tjpz.ui.asn

/** 拆箱入库的当前扫描目标（摄像头/硬件扫码按此方向回填）。 */
private enum class BoxScanTarget {
    /**
     * Order follows the scan flow; 2a and 2b are alternative second steps.
     */
    LOCATION,                       // 1. 扫到达地
    TRACKING,                       // 2a. 新建单：扫面单填运单号
    BOX,                            // 2b/3. 校验第 N 箱
    SKU,                            // 第一张页录入商品
    DIALOG_LOCATION                 // 第二张页“修改运输港”
}
