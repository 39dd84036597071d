/*
 * Category D model whose only changes are isWMAInternalModel true and isEnabledWMASetting false.
 */
package com.belvelia.wu.wmau.Modules.CategoryD;

public class ModD_10100_3 extends ModCategoryD {
    @Override
    public
    boolean isWMAInternalModel() {
        return true;
    }
    @Override
    public
    boolean isEnabledWMASetting() {
        return false;
    }
}
