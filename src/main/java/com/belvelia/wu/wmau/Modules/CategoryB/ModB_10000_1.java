/*
 * Keeps every Category B behavior as it is, under its own model type.
 */
package com.belvelia.wu.wmau.Modules.CategoryB;

public class ModB_10000_1 extends ModCategoryB {
}
