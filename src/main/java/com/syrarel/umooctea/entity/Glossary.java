/*
 * Serializable pair of a glossary term and its explanation text, read and set through plain
 * accessors.
 */
package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * A course glossary term and its explanation.
 */
public class Glossary implements Serializable {

    private String mName;
    private String mContent;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
