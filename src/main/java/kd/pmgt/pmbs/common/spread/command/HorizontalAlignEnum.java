/*
 * Horizontal alignment choices for the ha field of CellStyleInfo.
 */
package kd.pmgt.pmbs.common.spread.command;

/**
 * 单元格水平对齐方式
 */
public enum HorizontalAlignEnum {
    Left,
    Center,
    Right
}
