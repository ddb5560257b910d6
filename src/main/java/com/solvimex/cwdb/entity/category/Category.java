/*
 * Holds a category's numeric type, its display label and three cover image strings, and is
 * Serializable so it can be passed where Java serialization is used. updateImages replaces all
 * three covers in one call, while the individual setters change one cover at a time.
 */
package com.solvimex.cwdb.entity.category;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Category implements Serializable {

    private int cateType;
    private String label;
    // 三个封面
    private String coverImage1;
    private String coverImage2;
    private String coverImage3;

    public Category(int cateType, String label, String coverImage1, String coverImage2, String coverImage3) {
        this.cateType = cateType;
        this.label = label;
        this.coverImage1 = coverImage1;
        this.coverImage2 = coverImage2;
        this.coverImage3 = coverImage3;
    }

    /**
     * Overwrites all three covers, including with null. Pass the current value for any cover that
     * should stay.
     */
    public void updateImages(String coverImage1, String coverImage2, String coverImage3) {
        this.coverImage1 = coverImage1;
        this.coverImage2 = coverImage2;
        this.coverImage3 = coverImage3;
    }

    public int getCateType() {
        return cateType;
    }

    public void setCateType(int cateType) {
        this.cateType = cateType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCoverImage1() {
        return coverImage1;
    }

    public void setCoverImage1(String coverImage1) {
        this.coverImage1 = coverImage1;
    }

    public String getCoverImage2() {
        return coverImage2;
    }

    public void setCoverImage2(String coverImage2) {
        this.coverImage2 = coverImage2;
    }

    public String getCoverImage3() {
        return coverImage3;
    }

    public void setCoverImage3(String coverImage3) {
        this.coverImage3 = coverImage3;
    }
}
