/**
 * Colours (RGB) of the drawn sprite elements (kinds 44..47), indexed by the colour byte of the
 * element in /d0. The indices are the ones the shipped /d0 uses.
 */
public class Palette {
    static final int[] colors = {
        0x000000, 0xFFFFFF, 0x2E7D32, 0x7A7A7A, 0x3070FF, 0xE03030, 0x1A3A8A, 0x8A1A1A,
        0xFFE040, 0xFF8020, 0x9E9E9E, 0x40D040, 0x303030, 0xFFD000, 0x202838};
}
