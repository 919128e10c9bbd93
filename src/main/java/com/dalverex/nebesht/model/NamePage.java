/*
 * Carries one page of a name view: its styled text, title, page index, the previous and next name
 * ids, the title and poet ids, and the page start offsets and page numbers, each written and read
 * through a matching accessor. Unset ids and the index read as 0, unset arrays and text as null.
 */
package com.dalverex.nebesht.model;

import android.text.Spannable;

/**
 * Plain holder with public setters and no checks between fields; nothing keeps titleId,
 * poetId, pageCount and the page arrays consistent with one another.
 */
public class NamePage {
    private Spannable text;

    public Spannable getText() {
        return text;
    }


    public int getPageIndex() {
        return pageIndex;
    }

    public long getNextNameId() {
        return nextNameId;
    }

     public String getTitle() {
        return title;
    }



    public long getPoetId() {
        return poetId;
    }


    public long getTitleId() {
        return titleId;
    }

    /**
     * A stored flag set by setHasNextPage, not worked out from pageIndex and pageCount.
     */
    public boolean hasNextPage() {
        return hasNextPage;
    }

    private String title;

    public void setText(Spannable text) {
        this.text = text;
    }

    public void setNextNameId(long nextNameId) {
        this.nextNameId = nextNameId;
    }

    public void setPrevNameId(long prevNameId) {
        this.prevNameId = prevNameId;
    }

    /**
     * Only read back here; nothing in this class uses it.
     */
    public long getPrevNameId() {
        return prevNameId;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    private int pageIndex;
    private long nextNameId;
    private long prevNameId;

    private long titleId;
    private long poetId;


    public void setPoetId(long poetId) {
        this.poetId = poetId;
    }

    /**
     * The arrays are stored by reference, so later changes by the caller show through
     * getPageStarts and getPageNumbers.
     */
    public void setPageStarts(int[] offsets) {
        this.pageStarts = offsets;
    }

    /**
     * Stored by reference, like the page starts.
     */
    public void setPageNumbers(int[] numbers) {
        this.pageNumbers = numbers;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    /**
     * Returns the stored array itself, or null if it was never set, so writes by a caller change
     * this page.
     */
    public int[] getPageStarts() {
        return pageStarts;
    }

    public int[] getPageNumbers() {
        return pageNumbers;
    }

    private int[] pageStarts;
    private int[] pageNumbers;

    private boolean hasNextPage;

    public void setPageCount(int value) {
        this.pageCount = value;
    }

    private int pageCount;

    public void setTitleId(long titleId) {
        this.titleId = titleId;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
