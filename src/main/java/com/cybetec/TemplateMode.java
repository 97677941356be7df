/*
 * Names the two template states a build can target: draft or published.
 */
package com.cybetec;

public enum TemplateMode {
    DRAFT,
    PUBLISHED
}
