/*
 * A component definition holds a factory that resolves a user-agent part from a ComponentLookup.
 */
package components

import app.dispatch.ComponentLookup

interface UserAgentResolver {
    fun resolveUserAgentPart(params: ComponentLookup): Any
}

class ComponentDefinition(val factory: UserAgentResolver)
