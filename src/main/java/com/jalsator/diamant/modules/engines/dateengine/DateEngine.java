/*
 * Turns the temporal entities that NLU recognised into two inferred dates, one resolved backward
 * and one forward from a reference day, and emits outbound DiamantEntities for the temporal fields
 * set up for each direction. process runs the same steps for each direction: NLU values are copied
 * into that direction's InferredDate, resolveDate combines year, month and day with now and any
 * relative-time modifier, and the base class auto-update pass calls createEntity, which reads that
 * InferredDate back. The shared TimeModifier is reset at the start of each direction, so
 * createEntity sees only the modifier of the direction being resolved. The original entities, and
 * whatever the auto-update modes read, must be set before process is called.
 */
package com.jalsator.diamant.modules.engines.dateengine;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.entities.Entity;
import com.jalsator.diamant.dialog.components.fields.entities.TemporalEntity;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.AutoResolution;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.ResolutionDirection;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.engines.Engine;
import com.jalsator.diamant.modules.engines.dateengine.timemodifier.TimeModifier;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.Nullable;

import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.ResolutionDirection.BACKWARD;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.ResolutionDirection.FORWARD;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.DATE;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.DAY_OF_MONTH;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.DAY_OF_WEEK;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.DAY_PERIOD;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.HOUR;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.MONTH;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.PROPER_TIME_INSTANT;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.PROPER_TIME_INTERVAL;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.YEAR;
import static com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType.getEnum;
import static com.jalsator.diamant.modules.engines.dateengine.utils.DateFormatter.formatHourFromNLU;
import static com.jalsator.diamant.modules.engines.dateengine.utils.DateFormatter.formatValue;
import static com.jalsator.diamant.modules.engines.dateengine.utils.DateUtilities.resolveDateRelativeToNow;
import static com.jalsator.diamant.modules.engines.dateengine.utils.DateUtilities.withDayOfMonth;

/**
 * The DateEngine manages attributes of the DateFields.
 */
@Getter
@Setter
public class DateEngine extends Engine {
	public static final String DATE_ENGINE = "DateEngine:> ";
	public static final String TIME_RELATIVE_TO_NOW = "TimeRelativeToNow";
	public static final String TIME_UNIT = "timeUnit";

	/**
	 * Taken from the container once, at construction. Its name is checked before enabling the
	 * implicit weekday modifier, and it receives the relative-time value.
	 */
	private Field timeRelativeToNowField;
	private TimeModifier timeModifier;
	/**
	 * Both inferred dates are created only in the constructor, so values set during an earlier
	 * process call remain until they are overwritten. What gets emitted still depends on the
	 * entities sent this time.
	 */
	private InferredDate forwardDate;
	private InferredDate backwardDate;
	/**
	 * Reference day for every comparison and relative resolution. It is fixed at construction, not
	 * read on each call.
	 */
	private LocalDate now;

	/**
	 * @param app application
	 * @param logger dialog logger
	 * @param fieldsContainer fieldsContainer
	 */
	public DateEngine(Application app, DialogLogger logger, FieldsContainer fieldsContainer) {
		super(app, logger, fieldsContainer);
		timeRelativeToNowField = fieldsContainer.getTimeRelativeToNowField();
		timeModifier = new TimeModifier();
		forwardDate = new InferredDate();
		backwardDate = new InferredDate();
		now = LocalDate.now();
	}

	/**
	 * @param app application
	 * @param logger logger
	 * @param fieldsContainer fieldsContainer
	 * @param now date
	 */
	public DateEngine(Application app, DialogLogger logger, FieldsContainer fieldsContainer, LocalDate now) {
		// Runs the usual setup, then replaces the reference day so that resolution does not depend
		// on the clock.
		this(app, logger, fieldsContainer);
		this.now = now;
	}

	/**
	 *
	 * Main method.
	 *
	 */
	@Override
	public void process() {
		logMessage(getOriginalDiamantEntities().toString());
		// Starts a new output list on each run. addAutoUpdateEntities appends to it for both
		// directions.
		setCreatedDiamantEntities(new ArrayList<>());
		resolveInferredDate(backwardDate, ResolutionDirection.BACKWARD);
		resolveInferredDate(forwardDate, ResolutionDirection.FORWARD);
	}

	/**
	 * @param inferredDate inferred date
	 * @param direction direction
	 */
	private void resolveInferredDate(InferredDate inferredDate, ResolutionDirection direction) {
		// Clears the modifier state left by the previous direction; applyNluDateInfo may enable it
		// again.
		timeModifier.reset();
		this.applyNluDateInfo(getOriginalDiamantEntities(), inferredDate);

		LocalDate inferredLocalDate = resolveDate(direction);
		inferredDate.setDate(inferredLocalDate);

		logMessage(DATE_ENGINE + "Updated & inferred internal " + direction + " date info: " + inferredDate.toString());

		// Only entities whose resolution direction matches are auto-updated here. This must come
		// after resolveDate, because createTemporalEntity reads the inferred date, its fresh flag
		// and the current modifier.
		List<TemporalEntity> temporalEntities = fieldsContainer.getTemporalEntities().stream()
				.filter(e -> e.getResolutionDirection() == direction)
				.collect(Collectors.toList());

		addAutoUpdateEntities(temporalEntities);
	}

	/**
	 *
	 * This method updates the inferred date with the temporal values from NLU.
	 *
	 * @param diamantEntities entities from NLU
	 * @param temporalInferredDate inferred date to update
	 */
	private void applyNluDateInfo(List<DiamantEntity> diamantEntities, InferredDate temporalInferredDate) {
		logMessage(DATE_ENGINE + "Updating platform date info from NLU...");

		// Update specific temporal fields supported by engine
		for (DiamantEntity entity : diamantEntities) {
			String entityValue = entity.getFirstInstanceValue();

			switch (UnitType.getEnum(entity.getEntityName())) {
				case YEAR:
					temporalInferredDate.setYear(entityValue);
					break;

				case MONTH:
					temporalInferredDate.setMonth(entityValue);
					break;

				case DAY_OF_WEEK:
					temporalInferredDate.setDayOfWeek(entityValue);
					// A weekday with no relative-time entity still enables a modifier of one
					// DAY_OF_WEEK unit, so resolveDate computes the date through
					// resolveDateRelativeToNow.
					if (!hasOriginalEntity(timeRelativeToNowField.getName())) {
						enableTimeModifier("1", DAY_OF_WEEK);
					}
					break;

				case DATE:
					temporalInferredDate.setDateString(entityValue);
					break;

				case DAY_OF_MONTH:
				case DAY:
					temporalInferredDate.setDayOfMonth(entityValue);
					break;

				case DAY_PERIOD:
					temporalInferredDate.setDayPeriod(entityValue);
					break;

				case HOUR:
					temporalInferredDate.setHour(formatHourFromNLU(entityValue));
					break;

				case PROPER_TIME_INSTANT:
					temporalInferredDate.setProperTimeInstant(entityValue);
					break;

				case PROPER_TIME_INTERVAL:
					temporalInferredDate.setProperTimeInterval(entityValue);
					break;
			}
		}

		// Only the first relative-time entity counts. Its amount is its first instance value, and
		// its unit is the timeUnit feature of its first instance. Because this runs after the
		// loop, it overrides any modifier the loop enabled.
		DiamantEntity timeRelativeToNowEntity = diamantEntities.stream()
				.filter(e -> TIME_RELATIVE_TO_NOW.equals(e.getEntityName()))
				.findFirst().orElse(null);

		if (timeRelativeToNowEntity != null) {
			String instanceValue = timeRelativeToNowEntity.getFirstInstanceValue();
			String unitType = timeRelativeToNowEntity.getDiamantEntityInstances().get(0).getEntityFeatures().get(TIME_UNIT);

			this.enableTimeModifier(instanceValue, getEnum(unitType));
			// The field stores both parts joined by a semicolon; for example, amount 2 with unit
			// text U gives "2;U".
			super.updateField(timeRelativeToNowField, instanceValue + ";" + unitType);
		}
	}

	/**
	 * Applies explicit modifier.
	 *
	 * @param amount amount
	 * @param unitType unit
	 */
	private void enableTimeModifier(String amount, UnitType unitType) {
		timeModifier.setEnabled(true);
		// The amount must be an integer string; anything else makes Integer.parseInt throw
		// NumberFormatException.
		timeModifier.setAmount(Integer.parseInt(amount));
		timeModifier.setUnitType(unitType);

		if (DAY_OF_WEEK == unitType) {
			// For weekday units, the NLU weekday text becomes the description, provided a
			// DayOfWeek entity was sent.
			DiamantEntity entity = getOriginalDiamantEntities().stream()
					.filter(e -> "DayOfWeek".equals(e.getEntityName()))
					.findFirst().orElse(null);

			if (entity != null) {
				timeModifier.setDescription(entity.getFirstInstanceValue());
			}
		}

		logMessage(DATE_ENGINE + "Enabled TimeModifier: " + timeModifier);
	}

	/**
	 * Resolves a date.
	 *
	 * @param direction direction
	 * @return resolved date
	 */
	private LocalDate resolveDate(ResolutionDirection direction) {
		InferredDate inferredDate = direction == FORWARD ? forwardDate : backwardDate;
		LocalDate resolvedDate = null;
		// DAY is accepted as an alias of DAY_OF_MONTH, both here and in createTemporalEntity.
		boolean dayGiven = hasOriginalEntity(DAY_OF_MONTH.getValue()) || hasOriginalEntity(UnitType.DAY.getValue());

		// Each part sent in this turn overwrites one component of a date that starts from now, so
		// any missing part comes from the reference day. Only parts sent in this turn are parsed.
		if (hasOriginalEntity(YEAR.getValue())) {
			int year = Integer.parseInt(inferredDate.getYear());
			resolvedDate = defaultToNow(resolvedDate).withYear(year);
		}

		if (hasOriginalEntity(MONTH.getValue())) {
			int month = Integer.parseInt(inferredDate.getMonth());
			resolvedDate = defaultToNow(resolvedDate).withMonth(month);
		}

		if (dayGiven) {
			int dayOfMonth = Integer.parseInt(inferredDate.getDayOfMonth());
			resolvedDate = withDayOfMonth(defaultToNow(resolvedDate), dayOfMonth);

			// With no explicit year, the date is moved one year so that it lands on the requested
			// side of now. For example, if only day 1 is sent when now is the 10th, FORWARD gives
			// day 1 of the current month one year later, while BACKWARD keeps the current month. A
			// month sent without a day is never moved.
			if (!hasOriginalEntity(YEAR.getValue())) {
				if (resolvedDate.isBefore(now) && FORWARD == direction) {
					resolvedDate = resolvedDate.plusYears(1);
				}

				if (resolvedDate.isAfter(now) && BACKWARD == direction) {
					resolvedDate = resolvedDate.minusYears(1);
				}
			}

			// Derived weekday and date text are filled in only where NLU sent none, so explicit
			// values take precedence.
			if (!hasOriginalEntity(DAY_OF_WEEK.getValue())) {
				inferredDate.setDayOfWeek(formatValue(DAY_OF_WEEK, resolvedDate));
			}

			if (!hasOriginalEntity(DATE.getValue())) {
				inferredDate.setDateString(formatValue(DATE, resolvedDate));
			}
		}

		// An enabled modifier replaces whatever date was built above with one computed from now
		// alone.
		if (timeModifier.isEnabled()) {
			resolvedDate = resolveDateRelativeToNow(timeModifier, now);

			switch (timeModifier.getUnitType()) {
				case DAY_OF_WEEK:
				case DAY_OF_MONTH:
					inferredDate.setDayOfMonth(formatValue(DAY_OF_MONTH, resolvedDate));
					inferredDate.setDayOfWeek(formatValue(DAY_OF_WEEK, resolvedDate));
					inferredDate.setDateString(formatValue(DATE, resolvedDate));
					break;

				// Month and year modifiers update only that component and discard the date, so the
				// result is not marked fresh.
				case MONTH:
					inferredDate.setMonth(String.valueOf(resolvedDate.getMonthValue()));
					resolvedDate = null;
					break;

				case YEAR:
					inferredDate.setYear(String.valueOf(resolvedDate.getYear()));
					resolvedDate = null;
					break;

			}
		}

		// Fresh means a full date was resolved from a day or from a modifier; a year or month
		// alone never makes it fresh.
		if (FORWARD == direction) {
			forwardDate.setFresh(resolvedDate != null && (dayGiven || timeModifier.isEnabled()));
		} else {
			backwardDate.setFresh(resolvedDate != null && (dayGiven || timeModifier.isEnabled()));
		}

		return resolvedDate;
	}

	@Override
	public DiamantEntity createEntity(Entity entity) {
		// The cast assumes that the auto-update pass passes only TemporalEntity instances; any
		// other type throws ClassCastException.
		TemporalEntity temporalEntity = (TemporalEntity) entity;

		switch (temporalEntity.getUnitType()) {
			case YEAR:
				return createTemporalEntity(YEAR, temporalEntity);

			case MONTH:
				return createTemporalEntity(MONTH, temporalEntity);

			case DAY_OF_WEEK:
				return createTemporalEntity(DAY_OF_WEEK, temporalEntity);

			case DATE:
				return createTemporalEntity(DATE, temporalEntity);

			// DAY entities are emitted under the DAY_OF_MONTH unit and read the same dayOfMonth
			// value.
			case DAY_OF_MONTH:
			case DAY:
				return createTemporalEntity(DAY_OF_MONTH, temporalEntity);

			case DAY_PERIOD:
				return createTemporalEntity(DAY_PERIOD, temporalEntity);

			case HOUR:
				return createTemporalEntity(HOUR, temporalEntity);

			case PROPER_TIME_INSTANT:
				return createTemporalEntity(PROPER_TIME_INSTANT, temporalEntity);

			case PROPER_TIME_INTERVAL:
				return createTemporalEntity(PROPER_TIME_INTERVAL, temporalEntity);

			// Other unit types produce no entity, and addAutoUpdateEntities skips the null.
			default:
				return null;
		}
	}

	/**
	 * Creates a temporal DiamantEntity.
	 *
	 * @param unitType unit
	 * @param entity entity
	 * @return temporal diamant entity
	 */
	@Nullable
	private DiamantEntity createTemporalEntity(UnitType unitType, TemporalEntity entity) {
		// Uses the entity's own direction. Within process this matches the direction being
		// resolved, because entities are filtered by direction first.
		InferredDate inferredDate = FORWARD == entity.getResolutionDirection() ? forwardDate : backwardDate;
		String diamantEntityValue = inferredDate.get(unitType);

		// A component that was never set yields no entity.
		if (diamantEntityValue == null) return null;

		// An entity is emitted when NLU sent its unit (or DAY, for DAY_OF_MONTH), when the active
		// modifier uses its unit, or, for a DATE entity with auto-resolution on, when the date is
		// fresh. Otherwise, values left from earlier calls are not emitted.
		boolean matchTimeModifier = timeModifier.isEnabled() && unitType == timeModifier.getUnitType();
		boolean matchFreshDate = inferredDate.isFresh()
				&& UnitType.DATE == unitType
				&& AutoResolution.ON == entity.getAutoResolution();

		boolean matchDay = DAY_OF_MONTH == unitType && hasOriginalEntity(UnitType.DAY.getValue());
		if (hasOriginalEntity(unitType.getValue()) || matchDay || matchTimeModifier || matchFreshDate) {
			return createDiamantEntity(entity, diamantEntityValue);
		}

		return null;
	}

	/**
	 * If LocalDate is null, return now value.
	 *
	 * @param date date
	 * @return date or now
	 */
	private LocalDate defaultToNow(LocalDate date) {
		// Lets resolveDate apply the year, month and day steps in sequence, whichever of them
		// comes first.
		if (date == null) date = now;

		return date;
	}
}
