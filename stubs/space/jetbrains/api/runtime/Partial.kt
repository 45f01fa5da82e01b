// Stand-in for the Space SDK's partial selections: a partial lambda picks the fields that a call
// asks for, rendered as the `$fields` value of ../shared/space-protocol.md.
package space.jetbrains.api.runtime

interface Partial {
    val partialBuilder: PartialBuilder.Explicit

    /** Leaves the field's own selection to the server. */
    fun defaultPartial() {}
}

sealed class PartialBuilder {
    class Explicit(val isRecursive: Boolean, val parent: PartialBuilder?) : PartialBuilder() {
        private val fields = linkedMapOf<String, Explicit?>()

        fun add(name: String) {
            fields.putIfAbsent(name, null)
        }

        fun merge(name: String, child: Explicit) {
            fields[name]?.fields?.putAll(child.fields) ?: fields.put(name, child)
        }

        fun addRecursively(name: String, child: Explicit) = merge(name, child)

        /** The selection, such as `messages(author(name),text)`. */
        override fun toString() = fields.entries.joinToString(",") { (name, child) ->
            if (child == null || child.fields.isEmpty()) name else "$name($child)"
        }
    }
}

open class PartialImpl(val builder: PartialBuilder.Explicit) : Partial {
    override val partialBuilder get() = builder

    /** Selects the field with what build picks of it. */
    protected fun <P : Partial> select(name: String, partial: (PartialBuilder.Explicit) -> P, build: P.() -> Unit) =
        builder.merge(name, selection(partial, build, builder))
}

fun <P : Partial> selection(
    partial: (PartialBuilder.Explicit) -> P,
    build: P.() -> Unit,
    parent: PartialBuilder? = null,
) = PartialBuilder.Explicit(false, parent).also { partial(it).build() }
