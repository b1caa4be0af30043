/*
 * Declares an empty final class with no members.
 */
package com.mivorio.dev396765.app392115;

public final class EmptyHelper {
}
