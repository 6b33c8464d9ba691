/*
 * Predicate that matches pending asks belonging to one tab id.
 */
package com.torterix.app

internal class TabAskFilter(private val id: String) : Function1<TolBrowserPlugin.Ask, Boolean> {
    override fun invoke(ask: TolBrowserPlugin.Ask): Boolean = ask.tab == id
}
