/*
 * Declares an empty class with no fields or methods.
 */
package com.lorvinia.pulse.eva.test;

public class EvaPreviewerTest {
}
