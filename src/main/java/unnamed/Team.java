package unnamed;

/** A team: name, conference 0..1 and division 0..3, four ratings 0..9 (texts 5-8), and its season record */
final class Team {
    MutableString name;
    int[] ratings = new int[4];
    int conference;
    int division;
    int wins;
    int losses;
    /** Games played; ties = gamesPlayed - wins - losses */
    int gamesPlayed;
}
