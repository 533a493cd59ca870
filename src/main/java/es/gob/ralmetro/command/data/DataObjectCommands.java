/*
 * Builds GET DATA command APDUs for card data objects.
 */
package es.gob.ralmetro.command.data;

import de.lormevex.androsmex.d.d.CommandApdu;

/** &Oacute;rdenes de lectura de objetos de datos de la tarjeta. */
public final class DataObjectCommands {

    private DataObjectCommands() {
    }

    /** Crea la orden GET DATA (00 CA) de un objeto de datos.
     * @param id Identificador del objeto (P1 P2).
     * @return Orden que lee el objeto. */
    public static CommandApdu create(final int id) {
        // The identifier's high byte becomes P1 and its low byte P2, with Le 00 last: id 0x5F1F
        // gives 00 CA 5F 1F 00.
        return CommandApdu.fromBytes(new byte[] { 0x00, (byte) 0xCA, (byte) (id >> 8), (byte) id, 0x00 },
            "GET DATA"); //$NON-NLS-1$
    }
}
