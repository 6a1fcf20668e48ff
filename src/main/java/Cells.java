/**
 * Four int constants set from calls on i when the interface initializes.
 */
interface Cells {
  int CELL_MAIN = i.c_6(8, 8);
  int CELL_ALT = i.d_5(8, 8);
  int CELL_NEXT = i.c_6(8, 9);
  /**
   * Copies CELL_ALT, so both names hold the same value.
   */
  int CELL_ALIAS = Cells.CELL_ALT;
}
