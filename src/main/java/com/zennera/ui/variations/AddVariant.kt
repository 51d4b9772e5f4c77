/*
 * Declares the AddVariant class, which has no members or behaviour.
 */
package com.zennera.ui.variations

class AddVariant {
}
