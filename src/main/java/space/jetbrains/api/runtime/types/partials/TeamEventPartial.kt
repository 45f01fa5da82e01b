/*
 * Selects a team event's meta and team fields, each via a builder lambda or by reusing an existing
 * partial.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")

package space.jetbrains.api.runtime.types.partials

import space.jetbrains.api.runtime.Partial

interface TeamEventPartial : Partial {
    fun meta(recursiveAs: KMetaModPartial)
    @JvmName("meta_KMetaModPartial")
    fun meta(build: KMetaModPartial.() -> Unit = Partial::defaultPartial)
    /**
     * Distinct JVM names keep the two team overloads apart in bytecode.
     */
    @JvmName("team_TD_TeamPartial-r")
    fun team(recursiveAs: TD_TeamPartial)
    @JvmName("team_TD_TeamPartial")
    fun team(build: TD_TeamPartial.() -> Unit = Partial::defaultPartial)
}
