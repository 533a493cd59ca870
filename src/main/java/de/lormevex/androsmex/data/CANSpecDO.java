/*
 * Plain holder whose package-private fields CANSpecDOStore reads directly; can is the key that
 * save and delete match on.
 */
package de.lormevex.androsmex.data;

/**
 * A CAN kept by the application, with the holder's name and the document number.
 */
public class CANSpecDO {

    final String can;
    final String name;
    final String number;

    public CANSpecDO(final String can, final String name, final String number) {
        this.can = can;
        this.name = name;
        this.number = number;
    }
}
