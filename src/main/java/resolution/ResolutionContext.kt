/*
 * Empty type that carries no state.
 */
package resolution

class ResolutionContext
