/*
 * Two register kinds, CODE and CARD, declared as constants with no behaviour.
 */
package com.ralnoro.registerlib;

public enum RegisterType {
	CODE,CARD
}
