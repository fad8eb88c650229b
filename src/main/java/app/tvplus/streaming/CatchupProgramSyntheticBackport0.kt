/*
 * Declares an empty class with no members or behaviour.
 */
package app.tvplus.streaming

class CatchupProgramSyntheticBackport0
