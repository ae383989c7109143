/*
 * Single-method callback that turns a ResolutionContext into a resolved object.
 */
package callbacks;

import resolution.ResolutionContext;

public interface Resolver {
    Object resolve(ResolutionContext context);
}
