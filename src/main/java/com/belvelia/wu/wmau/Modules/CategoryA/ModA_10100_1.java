/*
 * Keeps every Category A behavior as it is, under its own model type.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

public class ModA_10100_1 extends ModCategoryA {
}
