package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.vectors.impl.ZeroVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.AbsVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.NegativeVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.PositiveVector;
import com.ixdaro.tech.chunks.private_.vectors.InvertedVector;
import com.ixdaro.tech.chunks.private_.vectors.ScaledVector;
import com.ixdaro.tech.chunks.private_.vectors.TranslatedVector;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/** Util class for creating derived {@link IVector}. */
@UtilityClass
public class VectorUtils {

	/**
	 * Creates a new {@link IVector} where each element is multiplied by the scaleFactor.
	 *
	 * @param underlying the vector to scale
	 * @param scaleFactor the factor of scaling to be applied
	 */
	public static IVector scaleVector(IVector underlying, double scaleFactor) {
		// Scaling by zero yields an all-zero double vector of the same size without wrapping the
		// underlying one.
		if (scaleFactor == 0.0) {
			return ZeroVector.doubleVector(underlying.size());
		}
		// Scaling a scaled vector folds the factors so wrappers never nest: scaling by 2 then by 3
		// gives one ScaledVector with factor 6.
		if (underlying instanceof ScaledVector scaledVector) {
			return new ScaledVector(
					scaledVector.getUnderlying(), scaledVector.getScaleFactor() * scaleFactor);
		}
		return new ScaledVector(underlying, scaleFactor);
	}


	/**
	 * Creates a new {@link IVector} where each element is translated by the translationFactor.
	 *
	 * @param underlying the vector to translate
	 * @param translationFactor the factor of translation to be applied
	 */
	public static IVector translateVector(IVector underlying, double translationFactor) {
		// A zero translation changes nothing, so the same instance is returned rather than a
		// wrapper.
		if (translationFactor == 0.0) {
			return underlying;
		}
		// Offsets add up instead of nesting: translating by 1.5 then by -0.5 gives one
		// TranslatedVector with offset 1.0.
		if (underlying instanceof TranslatedVector translatedVector) {
			return new TranslatedVector(
					translatedVector.getUnderlying(), translatedVector.getTranslationFactor() + translationFactor);
		}
		return new TranslatedVector(underlying, translationFactor);
	}

	/**
	 * Creates a new {@link IVector} where each element is the absolute value of the underlying
	 * vector's element.
	 *
	 * @param underlying the vector to read from
	 */
	public static IVector absoluteValueVector(IVector underlying) {
		// Absolute value is idempotent, so wrapping an AbsVector again would only add a layer.
		if (underlying instanceof AbsVector) {
			return underlying;
		}
		return new AbsVector(underlying);
	}

	/**
	 * Creates a new {@link IVector} where each element is the underlying vector's element if this
	 * element is >= 0, else 0.0
	 *
	 * @param underlying the vector to read from
	 */
	public static IVector positiveValueVector(IVector underlying) {
		// Keeping only the positive values twice gives the same result, so the existing wrapper is
		// reused.
		if (underlying instanceof PositiveVector) {
			return underlying;
		}
		return new PositiveVector(underlying);
	}

	/**
	 * Creates a new {@link IVector} where each element is the underlying vector's element if this
	 * element is <= 0, else 0.0
	 *
	 * @param underlying the vector to read from
	 */
	public static IVector negativeValueVector(IVector underlying) {
		// Keeping only the negative values twice gives the same result, so the existing wrapper is
		// reused.
		if (underlying instanceof NegativeVector) {
			return underlying;
		}
		return new NegativeVector(underlying);
	}

	/**
	 * Creates a new {@link IVector} where each element is the inverse (1 / x) of the underlying
	 * vector's element. A division by 0 results in an {@link ArithmeticException}.
	 *
	 * @param underlying the vector to invert
	 */
	public static IVector invertVector(IVector underlying) {
		// The single-argument form always throws on division by zero.
		return invertVector(underlying, null);
	}

	/**
	 * Creates a new {@link IVector} where each element is the inverse (1 / x) of the underlying
	 * vector's element. A division by 0 results either in an {@link ArithmeticException} or in NaN,
	 * depending on the value of the parameter {@code throwOnDivisionByZero}.
	 *
	 * @param underlying the vector to invert
	 * @param throwOnDivisionByZero whether a division by 0 throws instead of yielding NaN
	 */
	public static IVector invertVector(IVector underlying, boolean throwOnDivisionByZero) {
		// Passing null selects throwing; otherwise each zero element becomes NaN.
		return invertVector(underlying, throwOnDivisionByZero ? null : Double.NaN);
	}

	/** A {@code null} valueAfterDivisionByZero means that a division by 0 throws. */
	private static IVector invertVector(
			@NonNull IVector underlying, @Nullable Double valueAfterDivisionByZero) {

		// Special cases avoid lazy wrappers when the result is known up front; the order matters
		// because ZeroVector must be matched before the wider ISameValueVector case.
		return switch (underlying) {
			// All elements are zero, so the result is either an all-throwing vector or a constant
			// vector holding the replacement value.
			case ZeroVector zeroVector -> valueAfterDivisionByZero == null ? throwingVector(zeroVector)
					: SameValueVectorUtils.doubleVector(zeroVector.size(), valueAfterDivisionByZero);
			// A constant vector inverts to another constant, for example 4.0 everywhere becomes
			// 0.25 everywhere.
			case ISameValueVector constantVector -> {
				double value = constantVector.readDouble(0);
				yield value == 0d
						? valueAfterDivisionByZero == null ? throwingVector(constantVector)
								: SameValueVectorUtils.doubleVector(constantVector.size(), valueAfterDivisionByZero)
						: SameValueVectorUtils.doubleVector(constantVector.size(), 1d / value);
			}
			// Inverting twice returns the original vector, whichever zero-division handling was
			// set on the inner wrapper.
			case InvertedVector invertedVector -> invertedVector.getUnderlying();
			default -> {
				// The handler supplies the value used when an element is zero; the lambda ignores
				// the index and always returns the replacement value.
				InvertedVector.DivisionByZeroHandler nullValueProvider =
						valueAfterDivisionByZero == null
								? InvertedVector::throwsArithmeticException
								: i -> valueAfterDivisionByZero;
				yield new InvertedVector(underlying, nullValueProvider);
			}
		};
	}

	/**
	 * Builds an inverting wrapper whose reads of zero elements throw ArithmeticException, so the
	 * error appears on read rather than at construction.
	 */
	private static IVector throwingVector(IVector underlying) {
		return new InvertedVector(underlying, InvertedVector::throwsArithmeticException);
	}
}
