/**
 * Holds only fields, all int except two shorts, and has no methods, so every field starts at zero.
 */
class StateBlock{

int index;
short tryPart;
int doPart;
int ifPart;
int elsePart;
int gotoPart;
int charPart;
int extent;
int amount;
int newPart;
int bound;
int offset;
int height;
int gain;
int nullPart;
int delta;
int flag;
int casePart;
int forPart;
int longPart;
int intPart;
int bytePart;
int voidPart;
int mode;
int count;

short jump;
int limit;
int key;

int color;
}
