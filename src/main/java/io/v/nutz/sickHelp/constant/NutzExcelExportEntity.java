/*
 * easypoi export column that can merge its cells down the rows a list column spans.
 */
package io.v.nutz.sickHelp.constant;

import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

public class NutzExcelExportEntity extends ExcelExportEntity {

    /**
     * @param needMerge 是否纵向合并同一记录在列表列下的多行
     */
    public NutzExcelExportEntity(String name, Object key, int width, boolean needMerge) {
        super(name, key, width);
        setNeedMerge(needMerge);
    }
}
