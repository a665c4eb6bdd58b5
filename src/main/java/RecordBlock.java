/**
 * Holds five int fields and has no methods; each field starts at zero.
 */
class RecordBlock {
	
	int forPart;
	int value;
	int intPart;
	int doPart;
	int ifPart;
}
