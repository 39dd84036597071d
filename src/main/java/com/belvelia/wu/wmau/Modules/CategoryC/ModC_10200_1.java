/*
 * Relies entirely on Category C defaults, with no methods overridden here.
 */
package com.belvelia.wu.wmau.Modules.CategoryC;

public
class ModC_10200_1 extends ModCategoryC {
}
