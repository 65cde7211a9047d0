/*
 * Declares an empty class with no properties or methods.
 */
package it.cydenia.sdk.data

class AppCustomization
