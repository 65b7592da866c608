/*
 * Numbers the token kinds of the parser from EOF at 0 to T_WORD_QUOTE_1 at 64, names four lexical
 * states, and gives each kind its display text in tokenImage, whose position k holds the text for
 * kind k.
 */
package com.belretec.kcl.core.parser;

public interface kclConstants {

  /**
   * Kind numbers have gaps: 1 to 6, 8 to 10, 60, 62 and 63 are kinds with no named constant here,
   * yet each still has a slot in tokenImage.
   */
  int EOF = 0;
  int NON_ASCII = 7;
  int T_HELPTEXT = 11;
  int T_MAINMENU = 12;
  int T_MENU = 13;
  int T_ENDMENU = 14;
  int T_SOURCE = 15;
  int T_CHOICE = 16;
  int T_ENDCHOICE = 17;
  int T_COMMENT = 18;
  int T_CONFIG = 19;
  int T_MENUCONFIG = 20;
  int T_ENDIF = 21;
  int T_DEPENDS = 22;
  int T_REQUIRES = 23;
  int T_OPTIONAL = 24;
  int T_DEFAULT = 25;
  int T_PROMPT = 26;
  int T_OPTION = 27;
  int T_TRISTATE = 28;
  int T_DEF_TRISTATE = 29;
  int T_BOOL = 30;
  int T_DEF_BOOL = 31;
  int T_INT = 32;
  int T_HEX = 33;
  int T_STRING = 34;
  int T_SELECT = 35;
  int T_IMPLY = 36;
  int T_ENABLE = 37;
  int T_RANGE = 38;
  int T_AND = 39;
  int T_OR = 40;
  int T_OPEN_PAREN = 41;
  int T_CLOSE_PAREN = 42;
  int T_NOT = 43;
  int T_EQUAL = 44;
  int T_UNEQUAL = 45;
  int T_GT_EQUAL = 46;
  int T_GT = 47;
  int T_LS = 48;
  int T_LS_EQUAL = 49;
  int T_IF = 50;
  int T_ON = 51;
  int T_VISIBLE = 52;
  int T_WORD = 53;
  int LETTER = 54;
  int DIGIT = 55;
  int T_WORD_EMPTY = 56;
  int T_WORD_EMPTY_1 = 57;
  int T_EOL = 58;
  int T_SEMICOLON = 59;
  int T_WORD_QUOTE = 61;
  int T_WORD_QUOTE_1 = 64;

  /**
   * The lexical states are numbered 0 to 3 on their own scale, so their values repeat token kinds
   * (DEFAULT and EOF are both 0); compare a value only with constants from the same group.
   */
  int DEFAULT = 0;
  int withinHelp = 1;
  int WithinString = 2;
  int WithinString1 = 3;

  /**
   * Entry order must match the kind numbers, e.g. T_WORD_QUOTE = 61 reads entry 61,
   * "<T_WORD_QUOTE>"; quoted entries show literal text and angle-bracket entries name the token.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\\\\\n\"",
    "<token of kind 4>",
    "<token of kind 5>",
    "<token of kind 6>",
    "<NON_ASCII>",
    "<token of kind 8>",
    "<token of kind 9>",
    "<token of kind 10>",
    "<T_HELPTEXT>",
    "\"mainmenu\"",
    "\"menu\"",
    "\"endmenu\"",
    "\"source\"",
    "\"choice\"",
    "\"endchoice\"",
    "\"comment\"",
    "\"config\"",
    "\"menuconfig\"",
    "\"endif\"",
    "\"depends\"",
    "\"requires\"",
    "\"optional\"",
    "\"default\"",
    "\"prompt\"",
    "\"option\"",
    "\"tristate\"",
    "\"def_tristate\"",
    "<T_BOOL>",
    "<T_DEF_BOOL>",
    "\"int\"",
    "\"hex\"",
    "\"string\"",
    "\"select\"",
    "\"imply\"",
    "\"enable\"",
    "\"range\"",
    "\"&&\"",
    "\"||\"",
    "\"(\"",
    "\")\"",
    "\"!\"",
    "\"=\"",
    "\"!=\"",
    "\">=\"",
    "\">\"",
    "\"<\"",
    "\"<=\"",
    "\"if\"",
    "\"on\"",
    "\"visible\"",
    "<T_WORD>",
    "<LETTER>",
    "<DIGIT>",
    "<T_WORD_EMPTY>",
    "<T_WORD_EMPTY_1>",
    "<T_EOL>",
    "\";\"",
    "\"\\\"\"",
    "<T_WORD_QUOTE>",
    "<token of kind 62>",
    "\"\\\'\"",
    "<T_WORD_QUOTE_1>",
    "<token of kind 65>",
    "\":\"",
  };

}
