/*
 * Records field selections for a team event in the PartialBuilder. The recursive overloads add
 * another partial's builder under the field name, while the lambda overloads build a fresh nested
 * selection and merge it in.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")

package space.jetbrains.api.runtime.types.partials

import space.jetbrains.api.runtime.PartialBuilder
import space.jetbrains.api.runtime.PartialImpl

class TeamEventPartialImpl(builder: PartialBuilder.Explicit) : PartialImpl(builder),
        TeamEventPartial {
    override fun meta(recursiveAs: KMetaModPartial) {
        builder.addRecursively("meta", recursiveAs.partialBuilder)
    }
    override fun meta(build: KMetaModPartial.() -> Unit) {
        // The lambda runs on a KMetaModPartialImpl that wraps the new builder, so its selections
        // are collected there before being merged under "meta".
        builder.merge("meta", PartialBuilder.Explicit(false, builder).also { KMetaModPartialImpl(it).build() })
    }
    @JvmName("team_TD_TeamPartial-r")
    override fun team(recursiveAs: TD_TeamPartial) {
        builder.addRecursively("team", recursiveAs.partialBuilder)
    }
    @JvmName("team_TD_TeamPartial")
    override fun team(build: TD_TeamPartial.() -> Unit) {
        builder.merge("team", PartialBuilder.Explicit(false, builder).also { TD_TeamPartialImpl(it).build() })
    }
}
