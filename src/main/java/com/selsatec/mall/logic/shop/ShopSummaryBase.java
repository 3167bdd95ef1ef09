/*
 * Empty abstract class with no fields or methods to inherit.
 */
package com.selsatec.mall.logic.shop;

public abstract class ShopSummaryBase {
}
