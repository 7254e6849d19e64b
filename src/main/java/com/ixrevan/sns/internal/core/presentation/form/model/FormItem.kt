/*
 * Models a form as titled sections of items. CheckBox is the only item kind, and ids and titles
 * may be null.
 */
package com.ixrevan.sns.internal.core.presentation.form.model

data class FormSection(val id: String, val title: String?, val items: List<FormItem>)

sealed class FormItem {
    abstract val item: Item

    data class CheckBox(override val item: Item) : FormItem()

    data class Item(val id: String?, val title: String?)
}
