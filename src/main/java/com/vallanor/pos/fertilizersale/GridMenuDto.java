package com.vallanor.pos.fertilizersale;

/**
 * One cell of a grid menu. Callers dispatch by position, so methodName is only kept with the title.
 */
public class GridMenuDto {

    private String title;
    private String methodName;

    public GridMenuDto(String title, String methodName) {
        this.title = title;
        this.methodName = methodName;
    }

    public String getTitle() {
        return title;
    }
}
