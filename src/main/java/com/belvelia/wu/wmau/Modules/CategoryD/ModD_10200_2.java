package com.belvelia.wu.wmau.Modules.CategoryD;

/**
 * Keeps every Category D default, declaring no overrides of its own.
 */
public
class ModD_10200_2 extends ModCategoryD {
}
