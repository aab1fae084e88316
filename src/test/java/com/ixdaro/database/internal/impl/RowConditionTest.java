package com.ixdaro.database.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.records.api.ICursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The conditions of the queries, evaluated on the rows of the shipped trades. */
class RowConditionTest {

	private static final FieldPath DESK = FieldPath.of("Desk");

	private static final FieldPath CURRENCY = FieldPath.of("Currency");

	private static final FieldPath QUANTITY = FieldPath.of("Quantity");

	/**
	 * One database serves every test and is loaded once in the static block; the tests only read
	 * it.
	 */
	private static final IxdaRoDatabase DATABASE = Trades.databaseWithBooks();

	static {
		// Pulls both tables into one new version, so the master head read by tradeIds holds trades
		// and books together.
		Trades.pull(DATABASE, "Trades", "Books");
	}

	private static List<Object> tradeIds(final ICondition condition, final Map<String, Object> parameters) {
		// Reads the master head on each call, so it sees the version made by the pull above.
		final IInternalDatabaseVersion version = DATABASE.getVersionAccessor().getMasterHead();
		final IPreparedListQuery query = version.getQueryManager()
				.listQuery()
				.forTable("Trades")
				.withCondition(condition)
				.withTableFields("TradeId")
				.compile();
		final List<Object> ids = new ArrayList<>();
		try (ICursor cursor = version.getQueryRunner().listQuery(query).withParameters(parameters).runCurrentThread()) {
			// Column 0 is TradeId, the only field the query reads.
			cursor.forEach(r -> ids.add(r.read(0)));
		}
		return ids;
	}

	private static List<Object> tradeIds(final ICondition condition) {
		return tradeIds(condition, Map.of());
	}

	@Test
	void leavesCompareTheValueOfTheirField() {
		assertThat(tradeIds(BaseConditions.equal(CURRENCY, "EUR"))).containsExactly(1, 3, 4);
		assertThat(tradeIds(BaseConditions.in(CURRENCY, Set.of("GBP", "JPY")))).containsExactly(5, 8, 9);
		// Operands are converted to the type of the field.
		assertThat(tradeIds(BaseConditions.greater(QUANTITY, 1000))).containsExactly(7, 8, 9);
		// Trade 4 matches greaterOrEqual but not greater, so its quantity is exactly 1000.
		assertThat(tradeIds(BaseConditions.greaterOrEqual(QUANTITY, 1000))).containsExactly(4, 7, 8, 9);
		assertThat(tradeIds(BaseConditions.less(QUANTITY, 0))).containsExactly(3);
		assertThat(tradeIds(BaseConditions.lessOrEqual(QUANTITY, 100))).containsExactly(1, 3, 10);
		assertThat(tradeIds(BaseConditions.like(FieldPath.of("Book"), "^FX"))).containsExactly(7, 8, 9);
		assertThat(tradeIds(BaseConditions.containsIgnoreCase(DESK, "equ"))).containsExactly(1, 2, 3, 10);
		assertThat(tradeIds(BaseConditions.FALSE)).isEmpty();
	}

	@Test
	void logicalNodesCombineTheirChildren() {
		assertThat(tradeIds(BaseConditions.and(BaseConditions.equal(DESK, "Equity"), BaseConditions.equal(CURRENCY, "USD"))))
				.containsExactly(2, 10);
		assertThat(tradeIds(BaseConditions.or(BaseConditions.equal(DESK, "FX"), BaseConditions.equal(CURRENCY, "EUR"))))
				.containsExactly(1, 3, 4, 7, 8, 9);
		// The result is the complement, over trades 1 to 10, of the Equity trades 1, 2, 3 and 10.
		assertThat(tradeIds(BaseConditions.not(BaseConditions.equal(DESK, "Equity")))).containsExactly(4, 5, 6, 7, 8, 9);
	}

	@Test
	void dynamicLeavesTakeTheirOperandFromTheParameters() {
		final ICondition condition = BaseConditions.equal(DESK).as("desk");
		assertThat(tradeIds(condition, Map.of("desk", "Rates"))).containsExactly(4, 5, 6);
		// With no "desk" parameter the run fails instead of matching nothing.
		assertThatThrownBy(() -> tradeIds(condition, Map.of())).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void aFieldPathIsReadThroughTheJoinsFromTheBaseTable() {
		assertThat(tradeIds(BaseConditions.equal(FieldPath.of("book", "Region"), "Europe"))).containsExactly(1, 2, 4, 5);
		// A trade whose book has no row reads the default value of the joined field.
		assertThat(tradeIds(BaseConditions.equal(FieldPath.of("book", "Region"), "N/A"))).containsExactly(9);
	}
}
