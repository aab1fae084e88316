/*
 * Builds a fixed table of SQL keywords once, during class initialization. Each keyword is paired
 * with a Keyword.Category value and a Keyword.Bare value. The static block appends the entries to
 * a local ArrayList in ascending alphabetical order, then publishes an unmodifiable copy through
 * KEYWORDS, which is assigned once and never reassigned. Consumers read KEYWORDS directly, and the
 * class cannot be instantiated.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of keywords.
 */
public class Keywords {
	
	
	/**
	 * Because this private constructor is the only one, no code outside the class can create an
	 * instance or extend the class. The static members are the only way to use it.
	 */
	private Keywords() {
		// Static holder, not instantiable
	}
	
	/**
	 * The field is final and has no initializer, so the Java compiler requires exactly one
	 * assignment, which the static block makes at its end. It holds the unmodifiable list from
	 * List.copyOf, so add, remove or set calls on it throw UnsupportedOperationException. The
	 * field is set during class initialization, so any code reading it sees the completed list,
	 * never a partly filled one.
	 */
	public static final List<Keyword> KEYWORDS;
	
	/**
	 * The main keyword table: each keyword with its category and whether it can be used as a bare column label.
	 */
	static {
		// This scratch list collects entries in insertion order and never leaves the block, so
		// callers only ever see the copy made at the end.
		List<Keyword> allKeywords = new ArrayList<>();
	
		// Each row passes, in order, the uppercase spelling, a category and a bare-label flag.
		// Rows are kept in ascending order of spelling, grouped by first letter with blank lines
		// between groups. Nothing here sorts, deduplicates or validates the list, so KEYWORDS
		// keeps exactly the order of these add calls, and a new word keeps that order only if it
		// goes into its alphabetical slot.
		allKeywords.add(new Keyword("ABSOLUTE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ACTION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ADD", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// Category and label flag vary independently: ALL is RESERVED yet CAN_BE_BARE_LABEL, so a
		// reserved category does not by itself force REQUIRE_AS.
		allKeywords.add(new Keyword("ALL", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ALTER", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("AND", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ANY", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// AS and ASC are both RESERVED but differ in their Bare value: AS is REQUIRE_AS and ASC is
		// CAN_BE_BARE_LABEL. A change to one row cannot simply be copied to its neighbour.
		allKeywords.add(new Keyword("AS", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("ASC", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ASSERTION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("AT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// AUTHORIZATION is the first RESERVED_CAN row. Every row names exactly one of the four
		// categories used in this table: UNRESERVED, RESERVED, RESERVED_CAN and UNRESERVED_CANNOT.
		allKeywords.add(new Keyword("AUTHORIZATION", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("BEGIN", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// BETWEEN is the first UNRESERVED_CANNOT row and keeps CAN_BE_BARE_LABEL, another case
		// where the category does not decide the label flag.
		allKeywords.add(new Keyword("BETWEEN", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("BIT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("BOTH", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("BY", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("CALL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CASCADE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// CASCADE comes before CASCADED because a string that is a prefix of another sorts first.
		// The same prefix rule puts DEC before DECIMAL, NULL before NULLIF, RETURN before RETURNS
		// and VALUE before VALUES.
		allKeywords.add(new Keyword("CASCADED", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CASE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CAST", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CATALOG", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// CHAR and CHARACTER pair UNRESERVED_CANNOT with REQUIRE_AS, while other UNRESERVED_CANNOT
		// rows such as COALESCE, DEC and INT allow bare labels, so the flag must be set word by
		// word.
		allKeywords.add(new Keyword("CHAR", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("CHARACTER", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("CHECK", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CLOSE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("COALESCE", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("COLLATE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("COLLATION", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("COLUMN", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("COMMIT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CONNECTION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CONSTRAINT", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CONSTRAINTS", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CONTINUE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// CREATE is the only RESERVED row in the C group marked REQUIRE_AS; CASE, CAST, CHECK,
		// COLLATE, COLUMN, CONSTRAINT and the CURRENT_ words all allow bare labels.
		allKeywords.add(new Keyword("CREATE", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("CROSS", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CURRENT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// By the prefix rule, CURRENT_DATE through CURRENT_USER follow CURRENT. They come before
		// CURSOR because their fourth letter, R, sorts before S.
		allKeywords.add(new Keyword("CURRENT_DATE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CURRENT_TIME", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CURRENT_TIMESTAMP", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CURRENT_USER", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("CURSOR", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		// DAY is UNRESERVED but REQUIRE_AS, and so are HOUR, MINUTE, MONTH, SECOND, VARYING and
		// YEAR below, so an UNRESERVED category does not imply that a bare label is allowed.
		allKeywords.add(new Keyword("DAY", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("DEALLOCATE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DEC", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DECIMAL", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DECLARE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DEFAULT", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DEFERRABLE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DEFERRED", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DELETE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DESC", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DISTINCT", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DOMAIN", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DOUBLE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("DROP", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		// ELSE and END are RESERVED with bare labels allowed, while EXCEPT, also RESERVED in this
		// group, is REQUIRE_AS.
		allKeywords.add(new Keyword("ELSE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("END", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ESCAPE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("EXCEPT", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("EXECUTE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("EXISTS", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("EXTERNAL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("EXTRACT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("FALSE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// FETCH, FOR and FROM are the REQUIRE_AS rows among the F words, while FALSE and FOREIGN,
		// also RESERVED, allow bare labels.
		allKeywords.add(new Keyword("FETCH", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("FIRST", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("FLOAT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("FOR", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("FOREIGN", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("FROM", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("FULL", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("FUNCTION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("GLOBAL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// GRANT and GROUP, the two RESERVED G words, are both REQUIRE_AS, whereas GLOBAL is
		// UNRESERVED with a bare label.
		allKeywords.add(new Keyword("GRANT", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("GROUP", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		
		// HAVING gets REQUIRE_AS as a RESERVED word, while HOUR gets the same flag with only
		// UNRESERVED.
		allKeywords.add(new Keyword("HAVING", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("HOUR", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		
		allKeywords.add(new Keyword("IDENTITY", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("IMMEDIATE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// By the prefix rule, IN comes ahead of INITIALLY, INNER and the other IN words. IS and
		// ISOLATION close the group because S sorts after N.
		allKeywords.add(new Keyword("IN", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INITIALLY", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INNER", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INOUT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INPUT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INSENSITIVE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INSERT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INTEGER", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INTERSECT", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("INTERVAL", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("INTO", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("IS", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ISOLATION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		// JOIN, and KEY below it, each form a letter group of one row with the same three
		// arguments as every other row.
		allKeywords.add(new Keyword("JOIN", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("KEY", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("LANGUAGE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("LAST", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("LEADING", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// LEFT and LIKE are the RESERVED_CAN rows of the L group, and LEADING, its only RESERVED
		// row, still allows a bare label.
		allKeywords.add(new Keyword("LEFT", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("LEVEL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("LIKE", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("LOCAL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("MATCH", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// MINUTE and MONTH are UNRESERVED yet REQUIRE_AS, matching the other time-unit words DAY,
		// HOUR, SECOND and YEAR.
		allKeywords.add(new Keyword("MINUTE", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("MONTH", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		
		allKeywords.add(new Keyword("NAMES", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// NATIONAL and NCHAR are UNRESERVED_CANNOT with CAN_BE_BARE_LABEL, unlike CHAR and
		// CHARACTER, so similar-looking words can still carry different flags.
		allKeywords.add(new Keyword("NATIONAL", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NATURAL", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NCHAR", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NEXT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NO", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// NOT and NULL are RESERVED with bare labels allowed. NULLIF, placed right after NULL by
		// the prefix rule, is UNRESERVED_CANNOT.
		allKeywords.add(new Keyword("NOT", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NULL", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NULLIF", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("NUMERIC", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("OF", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// ON and ORDER are RESERVED and REQUIRE_AS, while ONLY, which sorts between them, is
		// RESERVED but CAN_BE_BARE_LABEL.
		allKeywords.add(new Keyword("ON", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("ONLY", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("OPTION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("OR", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ORDER", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("OUT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("OUTER", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		// OVERLAPS is the only RESERVED_CAN row marked REQUIRE_AS; every other RESERVED_CAN row,
		// from AUTHORIZATION to RIGHT, allows a bare label.
		allKeywords.add(new Keyword("OVERLAPS", Keyword.Category.RESERVED_CAN, Keyword.Bare.REQUIRE_AS));
		
		allKeywords.add(new Keyword("PARAMETER", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PARTIAL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PATH", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("POSITION", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		// PRECISION is the only P row with REQUIRE_AS. POSITION shares its UNRESERVED_CANNOT
		// category but allows a bare label.
		allKeywords.add(new Keyword("PRECISION", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("PREPARE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PRESERVE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PRIMARY", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PRIOR", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PRIVILEGES", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("PROCEDURE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("READ", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// Every R row allows a bare label. REAL is the group's only UNRESERVED_CANNOT row,
		// REFERENCES its only RESERVED row, and RIGHT its only RESERVED_CAN row.
		allKeywords.add(new Keyword("REAL", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("REFERENCES", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("RELATIVE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("RESTRICT", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("RETURN", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("RETURNS", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("REVOKE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("RIGHT", Keyword.Category.RESERVED_CAN, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ROLLBACK", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ROUTINE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("ROWS", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("SCHEMA", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SCROLL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// SECOND is the only S row with REQUIRE_AS, while SELECT, SESSION_USER, SOME and
		// SYSTEM_USER are RESERVED yet allow bare labels.
		allKeywords.add(new Keyword("SECOND", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("SELECT", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SESSION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SESSION_USER", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SET", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SMALLINT", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SOME", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SQL", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SUBSTRING", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("SYSTEM_USER", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		// TO is the only T row with REQUIRE_AS. TIME and TIMESTAMP are UNRESERVED_CANNOT and allow
		// bare labels.
		allKeywords.add(new Keyword("TABLE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TEMPORARY", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("THEN", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TIME", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TIMESTAMP", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TO", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("TRAILING", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TRANSACTION", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TRIM", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("TRUE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		// UNION is RESERVED and REQUIRE_AS, like EXCEPT and INTERSECT, while UNIQUE, USER and
		// USING are RESERVED with bare labels allowed.
		allKeywords.add(new Keyword("UNION", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("UNIQUE", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("UNKNOWN", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("UPDATE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("USER", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("USING", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("VALUE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("VALUES", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("VARCHAR", Keyword.Category.UNRESERVED_CANNOT, Keyword.Bare.CAN_BE_BARE_LABEL));
		// VARYING is UNRESERVED with REQUIRE_AS, while VARCHAR just above it is UNRESERVED_CANNOT
		// and allows a bare label.
		allKeywords.add(new Keyword("VARYING", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		
		allKeywords.add(new Keyword("WHEN", Keyword.Category.RESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		// WHERE and WITH are REQUIRE_AS, WHEN is RESERVED but allows a bare label, and WORK and
		// WRITE are UNRESERVED with bare labels.
		allKeywords.add(new Keyword("WHERE", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("WITH", Keyword.Category.RESERVED, Keyword.Bare.REQUIRE_AS));
		allKeywords.add(new Keyword("WORK", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		allKeywords.add(new Keyword("WRITE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		allKeywords.add(new Keyword("YEAR", Keyword.Category.UNRESERVED, Keyword.Bare.REQUIRE_AS));
		// ZONE closes the table. Any add call placed after the copy below would not reach
		// KEYWORDS, because List.copyOf takes its snapshot at that point.
		allKeywords.add(new Keyword("ZONE", Keyword.Category.UNRESERVED, Keyword.Bare.CAN_BE_BARE_LABEL));
		
		// List.copyOf builds an unmodifiable list with the same elements in the same order and
		// throws NullPointerException on a null element. This is the only write to KEYWORDS. If
		// any constructor call above throws, class initialization fails with
		// ExceptionInInitializerError, and later uses of Keywords throw NoClassDefFoundError.
		KEYWORDS = List.copyOf(allKeywords);
	}
	
	
}
