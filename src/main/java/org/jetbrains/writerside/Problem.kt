/*
 * Common contract for anything that exposes a name and a description.
 */
package org.jetbrains.writerside

interface Problem {
    val name: String
    val description: String
}
