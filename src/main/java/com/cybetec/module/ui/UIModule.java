/*
 * Declares no fields or methods.
 */
package com.cybetec.module.ui;

public class UIModule {

}
