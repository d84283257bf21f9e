/*
 * Names the four grid screens; GridItem.Inner.getInternal switches on it to pick each screen's
 * entries.
 */
package com.dorrito.ecall.common.data;

/**
 * 网格界面的各个模块
 */
public enum Module {
	desk, manage, charge, call
}
