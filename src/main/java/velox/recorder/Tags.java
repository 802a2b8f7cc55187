/*
 * Inherits every constant of TagsExt and declares none of its own.
 */
package velox.recorder;

public class Tags extends TagsExt {

}
