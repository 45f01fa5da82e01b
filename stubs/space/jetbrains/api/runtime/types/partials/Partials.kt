// Stand-in for the Space SDK's partials that this project's lambdas and TeamEventPartial use.
package space.jetbrains.api.runtime.types.partials

import space.jetbrains.api.runtime.Partial
import space.jetbrains.api.runtime.PartialBuilder
import space.jetbrains.api.runtime.PartialImpl

interface KMetaModPartial : Partial

class KMetaModPartialImpl(builder: PartialBuilder.Explicit) : PartialImpl(builder), KMetaModPartial

/**
 * Offers no field selectors, unlike the SDK's team partial, which has one method per field.
 */
interface TD_TeamPartial : Partial

class TD_TeamPartialImpl(builder: PartialBuilder.Explicit) : PartialImpl(builder), TD_TeamPartial

class CodeReviewRecordPartial(builder: PartialBuilder.Explicit) : PartialImpl(builder) {
    fun createdAt() = builder.add("createdAt")
    fun state() = builder.add("state")
}

class GetMessagesResponsePartial(builder: PartialBuilder.Explicit) : PartialImpl(builder) {
    fun messages(build: ChannelItemRecordPartial.() -> Unit) = select("messages", ::ChannelItemRecordPartial, build)
}

class ChannelItemRecordPartial(builder: PartialBuilder.Explicit) : PartialImpl(builder) {
    fun author(build: CPrincipalPartial.() -> Unit) = select("author", ::CPrincipalPartial, build)
    fun text() = builder.add("text")
}

class CPrincipalPartial(builder: PartialBuilder.Explicit) : PartialImpl(builder) {
    fun name() = builder.add("name")
}
