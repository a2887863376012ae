/*
 * Adds no members to DmdbField; DmdbClob reads table and column names through it.
 */
package dmdb.jdbc.driver;

public class DmdbColumn extends DmdbField {

}
