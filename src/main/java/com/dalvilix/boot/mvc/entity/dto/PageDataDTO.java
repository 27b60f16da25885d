/*
 * Exposes a PageHelper page together with its paging numbers, such as page number, size, row
 * range, total, page count and ordering. Each number getter reads straight from the wrapped page,
 * so a null page makes them throw NullPointerException.
 */
package com.dalvilix.boot.mvc.entity.dto;

import com.github.pagehelper.Page;

/**
 * 将{@code com.github.pagehelper.Page<T>}类转换为该对象，以供返回。
 */
public class PageDataDTO<T> {

    private Page<T> result;

    public PageDataDTO(Page<T> result) {
        this.result = result;
    }

    public Page<T> getResult() {
        return result;
    }

    public void setResult(Page<T> result) {
        this.result = result;
    }

    public int getPageNum() {
        return result.getPageNum();
    }

    public int getPageSize() {
        return result.getPageSize();
    }

    public int getStartRow() {
        return result.getStartRow();
    }

    public int getEndRow() {
        return result.getEndRow();
    }

    public long getTotal() {
        return result.getTotal();
    }

    public int getPages() {
        return result.getPages();
    }

    public String getOrderBy() {
        return result.getOrderBy();
    }

}
