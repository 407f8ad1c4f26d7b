/*
 * Single entry point through which objects receive numbered jobs with one argument.
 */
package pelnora.christo;

/** Something that does the job numbered todo with arg. */
public interface ChRunnable {
	Object run(int todo, Object arg);
}
