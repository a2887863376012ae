/*
 * A parameter descriptor: it takes all of its state and behaviour from DmdbField and only adds its
 * own type for parameter arrays.
 */
package dmdb.jdbc.driver;

public class DmdbParameter extends DmdbField {
}
