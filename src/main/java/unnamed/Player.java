package unnamed;

/**
 * A roster entry: a player in a team's depth-chart slot. The eight attributes are 0..7 (the player card grades
 * them into texts 305-311); the match reads the derived values below.
 */
final class Player {
    /** Player id in its source team's table, below 0 = empty slot */
    int id;
    /** The name; also the player's identity when one player fills several slots */
    MutableString nameKey;
    /** Position code 0..19 (League.positionNames) */
    int position;
    /** The slot the player had in the default depth chart */
    int defaultSlot;
    int speed;
    int strength;
    int agility;
    int awareness;
    int throwing;
    int kicking;
    int tackling;
    int catching;
    /** Key of the player's stat rows: the first roster slot he fills */
    int statId;
    /** Rating group of the position (0 QB .. 7 kickers, as the player card groups them) */
    int roleType;
    /** Indexes 0..7 into the Unit rating tables: speed, strength, agility */
    int ratingIndex;
    int bonusIndex;
    int speedIndex;
    /** Passing skill 0..7 */
    int skill;
    /** Kicking accuracy 0..12 */
    int level;
    /** Kicking power: field-goal range is 40 + cost yards */
    int cost;

    MutableString getName() {
        if (id < 0) {
            return null;
        }
        return nameKey;
    }
}
