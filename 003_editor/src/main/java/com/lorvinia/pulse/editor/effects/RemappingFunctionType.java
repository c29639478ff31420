package com.lorvinia.pulse.editor.effects;

public enum RemappingFunctionType
{
	/**
	 * 线性
	 */
	Linear(0),
	/**
	 * 二次方，由慢变快
	 */
	QuadEaseIn(1),
	/**
	 * 二次方，由快变慢
	 */
	QuadEaseOut(2),
	/**
	 * 二次方，慢速变快，然后变慢
	 */
	QuadEaseInOut(3),
	/**
	 * 三次方，由慢变快
	 */
	CubicEaseIn(4),
	/**
	 * 三次方，由快变慢
	 */
	CubicEaseOut(5),
	/**
	 * 三次方，慢速变快，然后变慢
	 */
	CubicEaseInOut(6),
	/**
	 * 正弦函数，由慢变快
	 */
	SineEaseIn(7),
	/**
	 * 正弦函数，由快变慢
	 */
	SineEaseOut(8),
	/**
	 * 正弦函数，慢速变快，然后变慢
	 */
	SineEaseInOut(9),
	/**
	 * 五次方，由慢变快
	 */
	QuinticEaseIn(10),
	/**
	 * 五次方，由快变慢
	 */
	QuinticEaseOut(11),
	/**
	 * 五次方，慢速变快，然后变慢
	 */
	QuinticEaseInOut(12);

	/**
	 * This index is what VideoTimeRemappingEffect writes as "function-type", so existing values
	 * must keep their numbers. The holders read it back as values()[index], so it equals the
	 * ordinal.
	 */
	private int typeIndex;

	RemappingFunctionType(int type)
	{
		typeIndex = type;
	}

	public int getTypeIndex()
	{
		return typeIndex;
	}

}
