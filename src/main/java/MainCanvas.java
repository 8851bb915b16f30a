/*
 * Runs the whole game screen as one MIDP Canvas. A thread in run() repaints about every 66 ms, and
 * each paint first applies input in updateInput and then draws according to the static state
 * number. That number moves from logo and staged asset loading, through the menus, level intro
 * text and incremental level building, to gameplay and results. Keys are gathered as bits in
 * keyState by keyPressed and keyReleased, and every menu, dialog and text screen is drawn over the
 * frame from drawFrameWithPanels with a bitmap font indexed by charIndex. Settings, unlocked
 * levels and best scores live in one byte record, and binary assets are read little-endian through
 * the shared resourceStream between openResource and closeResource.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Drives the switch in render and the branches of updateInput, and 0 ends the loop in run,
	 * which then destroys the MIDlet. Each paint reads it after updateInput may have changed it,
	 * so a transition takes effect within the same frame.
	 */
	private static int state;
	/**
	 * Bit set of held keys, filled by keyPressed and cleared by keyReleased: 0x01 up or 2, 0x02
	 * down or 8, 0x04 left or 4, 0x08 right or 6, 0x10 key 5 or code -5, 0x40 key 0, 0x80 code -6,
	 * 0x100 code -7, 0x200 star. Menu code sets it to 0 after acting, so one press is handled once
	 * even while the key is still down.
	 */
	public static int keyState;
	public static Level world;
	
	/**
	 * Set when updateInput has already advanced the world this frame, so render skips its own
	 * updateEntities call; render clears it after painting the world.
	 */
	private boolean drawn = false;
	/**
	 * Incremented once per loop pass in run; drawMenu takes it modulo 6 to animate the cursor.
	 */
	public static int frameCount = 0;
	/**
	 * All nine slots are filled in order while sprites.pk is open in loadGameAssets step 2.
	 */
	public static ImageSet spriteSets[] = new ImageSet[9];
	/**
	 * Pixel height of the text last laid out by drawScrollingText (lines times row height); state
	 * 7 stops scrolling the intro once scrollY reaches it.
	 */
	public static int listHeight;
	/**
	 * Text scroll offset in pixels. About and help screens move it in whole rows, and the level
	 * intro moves it every frame. The intro starts it negative so the text enters from below.
	 */
	public int scrollY;

	public int animFrame;
	
	/**
	 * Set by codes -6 and -5 in keyPressed, and cleared by startLevel and at the end of the intro;
	 * keyReleased leaves it as it is.
	 */
	public static boolean actionPressed;
	
	public ImageSet logoSprite;
	public ImageSet cursorSprite;
	public static ImageSet blankSprite;
	public static ImageSet iconSprite;
	
	/**
	 * Level 0 to 5 now played. It selects intro string levelIndex, name string 40 + levelIndex,
	 * and the timeLimits and bestScores entries.
	 */
	public static int levelIndex;
	
	/**
	 * 0 shows label 9 and 1 shows label 10 in the menus; handleSelect toggles it as 1 -
	 * difficulty.
	 */
	public static int difficulty = 0;
	/**
	 * Highest unlocked level index per difficulty; the level select lists that index plus one
	 * entries.
	 */
	public static int maxLevelNormal = 0;
	public static int maxLevelExpert = 0;
	/**
	 * Best score per level. Each is saved as two bytes, so values must stay within 0
	 * to 65535.
	 */
	public static int bestScores[] = { 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Seconds per level used by finishLevel. Each second over the limit costs 100 points, and each
	 * second under it adds 100.
	 */
	public static int timeLimits[] = { 77, 90, 238, 248, 296, 780 };
	
	public static boolean vibrationOn = true;
	public static boolean soundOn = true;
	
	public static SoundManager soundPlayer;
	public static PlayerActor player = new PlayerActor();
	
	/**
	 * Fourth table set read from anims.pk in loadAssets; the order of the loads decides which set
	 * lands here.
	 */
	public static int dropFrames[];
	public static byte dropFrameData[];
	
	/**
	 * Records whether a help screen or the exit question was opened from the main menu (state 4),
	 * so leaving it goes back to the menu rather than to the game.
	 */
	public boolean fromMenu = false;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, run only yields and does not
	 * repaint.
	 */
	public boolean paused;
	
	/**
	 * String id of the question shown in state 12 (24 to 27). handleSelect and handleMenuInput
	 * read the same number to decide what yes and no do.
	 */
	public int pendingAction;
	/**
	 * 0 lets the intro scroll down by itself; 1, entered by pressing up, only moves it up while up
	 * is held.
	 */
	public int scrollMode;
	
	public static ImageSet menuSprite;
	public static ImageSet titleSprite;
	public static ImageSet backgroundSprite;
	
	/**
	 * Step counter shared by loadAssets, loadGameAssets and buildLevelImages; each of them expects
	 * it to be 0 when it starts.
	 */
	public int loadStep;
	/**
	 * Time the main menu was shown; updateInput ignores menu keys for 500 ms after it.
	 */
	public long startTime;
	/**
	 * Loaded in loadAssets and stays null if the image fails to load; loadLevel hands it to levels
	 * 3 and 4.
	 */
	public Image skyImage;
	
	// key sequences typed on the main menu that unlock cheats
	private static final int finishLevelCode[] = { '1', '4', '7', '9', '6', '3' };
	/**
	 * Like finishLevelCode, six raw key codes; MIDP defines KEY_NUM0 to KEY_NUM9 equal to the
	 * digit characters, so these compare directly with released codes.
	 */
	private static final int unlockLevelsCode[] = { '1', '4', '7', '8', '8', '2' };
	private static final int noDamageCode[] = { '1', '4', '7', '2', '8', '8' };
	
	/**
	 * Ring buffer of the last six released key codes, as long as each cheat sequence. keyBufferPos
	 * marks both the oldest entry and the next write.
	 */
	private int keyBuffer[] = new int[finishLevelCode.length];
	private int keyBufferPos = 0;
	
	/**
	 * Once its sequence matches, the flag stays set for the rest of the session.
	 */
	private boolean finishLevelCheat = false;
	public static boolean noDamageCheat = false;
	
	/**
	 * Each row lists string ids, and handleSelect switches on the same ids, so an id is both the
	 * label and the action. setMenu and the toggles rewrite entries of rows 2 and 3 in place to
	 * show the current settings.
	 */
	public int menuItems[][] = 
	{
		// main menu: New Game, Continue, Options, Help, About, Exit
		{ 7, 8, 19, 17, 15, 16 },
		// level select
		{ 40, 41, 42, 43, 44, 45 },
		// pause menu: Resume, sound, vibration, Help, Main Menu, Restart
		{ 34, 11, 13, 17, 33, 18 },
		// options menu: difficulty, sound, vibration, Erase HighScores
		{ 9, 11, 13, 20 }
	};
	
	/**
	 * Row of menuItems on screen, or -1 for none. While it is not -1, updateInput sends keys to
	 * handleMenuInput instead of the screen logic, which is also how the state 12 dialogs get
	 * their keys.
	 */
	public int menuId = -1;
	public int selected;
	/**
	 * Rows shown; for the level select it is less than the row length.
	 */
	public int itemCount;
	
	/**
	 * Set by finishLevel and clamped there to at least 500.
	 */
	public static long score;
	public static long elapsedSeconds;
	/**
	 * Set by finishLevel when a best score or an unlock changed; state 13 saves the settings once
	 * and clears it.
	 */
	public static boolean newRecord = false;
	/**
	 * Bitmap font whose frames follow charIndex; loadAssets sets every offsetX to 0.
	 */
	public static ImageSet fontSprite;
	
	/**
	 * Glyphs after the 26 letters and 10 digits: the character at position i uses glyph 36 + i, so
	 * '.' is 36 and ',' is 37. Inserting a character anywhere but the end shifts every later
	 * glyph.
	 */
	public static String extraChars = ".,!?:-'\u00A1\u00BF\u00CA\u00DF\u00E0\u00E1\u00E2\u00E4\u00E8\u00E9\u00EC\u00ED\u00EE\u00F1\u00F2\u00F3\u00F6\u00F9\u00FA\u00FB\u00FC()_\u00EA\u00C1\u00DA@";
	
	/**
	 * Line count of the text last drawn by drawScrollingText; the about and help scroll limits
	 * read it.
	 */
	public static int lineCount;
	public static int lineTable[] = new int[70];
	
	/**
	 * System font used only where text is false, that is the non-bitmap paths of drawScrollingText
	 * and measureText; render sets it on every paint.
	 */
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	
	/**
	 * Row of languages picked by setLanguage. getLineCount sets each entry it wraps to null.
	 */
	public static String strings[];
	
	/**
	 * Every row must hold the same 62 strings in the same order, because the code reads them by
	 * index. 0 to 5 are level intros, 6 is the loading label, and 7 to 22 are menu labels and
	 * yes/no. 23 is the end message, and 24 to 27 are the confirm questions. 28 to 39 are titles
	 * and result labels, 40 to 45 level names, 59 the about text, 60 the help text and 61 a
	 * softkey label.
	 */
	public static final String languages[][] =
	{
		{
			"The world is changed. Much that once was is lost. The Dark Lord Sauron has returned and is planning to reclaim The One Ring. Begin your quest as Aragorn, son of Arathorn, to reunite the lands of Middle-Earth.",
			"There are older and fouler things than Orcs in the deep places of the world. Navigate the mines of Moria to reach Rohan. Beware the creatures that lurk in the shadows of the ancient Dwarven halls.",
			"We have barred the gates. The ground shakes with the drums in the deep. Balin's tomb has become overrun with orcs. Traverse the treacherous tomb to discover an exit and continue the journey toward Rohan.",
			"Do not trust to hope for it has forsaken these lands. You agree to travel to Helm's Deep with King Theoden to make a stand against the dark army. Secure the ramparts against the orc forces besieging the mountain fortress.",
			"This night the land will be stained with the blood of Rohan. There will be no dawn for men. Sauron's forces have breached the outer walls of Helm's Deep. Defend the people of Rohan against the orc hordes.",
			"Prepare for battle. Send these foul beasts into the abyss. The final battle for Middle-Earth has begun. Protect the Gondorian city of Minas Tirith and fulfill your destiny to become the One True King.",
			"Loading",
			"New Game",
			"Continue",
			"Difficulty: Normal",
			"Difficulty: Expert",
			"Sound: On",
			"Sound: Off",
			"Vibration: On",
			"Vibration: Off",
			"About",
			"Exit",
			"Help",
			"Restart",
			"Options",
			"Erase HighScores",
			"Yes",
			"No",
			"Congratulations!\nYou finished the game!",
			"Are you sure you want to quit your game in progress?",
			"Do you want to exit?",
			"Do you want to reset all the highscores ?",
			"Do you want to restart?",
			"About",
			"Help",
			"More Games",
			"Continue",
			"Options",
			"Main Menu",
			"Resume",
			"Completed",
			"Time",
			"Respawns",
			"Score",
			"Best Score",
			"Prologue",
			"Moria gate",
			"Mines of Moria",
			"Helm's Deep",
			"King's Hall",
			"Minas Tirith",
			"Press 4 or 6 to move.",
			"Press and quickly release a move key to make a small step. Hold it to start running.",
			"Press 2 to jump.",
			"Press 8 to climb down and 2 to climb up.",
			"Destroy barrels by clicking 5.",
			"Potions found in barrels replenish life or elf cloak.",
			"Some barrels burst into flames.",
			"Jump, then press 8 to duck the arrows. When ducking, attack by presing 5.",
			"Fire and boulders also kill orcs.",
			"Press 0 to hide. It has limited use.",
			"Press 2 to activate a lever.",
			"Even if you die and respawn, activated gates will remain open.",
			"Press 2 to open a door",
			"Customer Service:\nsupport@publisher.example\n\nPublished by:\nAcme Games, Ltd.\n\nCODE & MANAGEMENT:\nAlex Doe\n\nGRAPHICS:\nSam Roe\n\nGAME DESIGN:\nChris Poe\n\n(c) MMIV New Line Productions, Inc. All Rights Reserved. The Lord of the Rings and the names of the characters, items, events and places therein are trademarks of The Saul Zaentz Company d/b/a Tolkien Enterprises under license to New Line Productions, Inc. Game Technology  Acme Games Ltd. 2004. All Rights Reserved. Published by Acme Games, Ltd. Acme, Acme Games and the bubbles logo are registered trademarks of Acme Games Ltd.",
			"Press 4, 6, Left, Right to move.\nPress 5 to attack.\nPress 0 to hide.\nDisappearing uses green potions.\nPress 2, Up Arrow to jump, or activate levers.\nPress 8, Down Arrow to duck.\nRight softkey opens the ingame menu.\nOn expert mode, orcs are twice as fast and there are no checkpoints.\nGates won't remain open when you die.\nThe player can have a maximum of 2 elf cloaks.",
			"menu"
		},
		{
			"Die Welt ist im Wandel. Viel,  was früher war, ist heut' nicht mehr. Der Dunkle Herrscher Sauron ist zurückgekehrt und begehrt den Einen Ring. Starte als Aragorn, Sohn des Arathorn, und kämpfe für Mittelerde.",
			"In den Tiefen der Erde hausen Wesen, älter und übler noch als Orks. Suche den Weg durch die Minen von Moria nach Rohan. Hüte dich vor den Kreaturen, die im Dunkel der  alten Zwergenhallen lauern.",
			"Das Tor ist versperrt. Das Trommeln in der Tiefe lässt den Erdboden zittern. Scharen von Orks sind in Balins Grab eingefallen. Durchstreife das tückische Grab nach einem Ausgang und setze deine Reise nach Rohan fort.",
			"Die Hoffnung hat diesen trostlosen Ort längst verlassen. Du willigst ein, mit König Théoden nach Helms Klamm zu ziehen, um gegen das dunkle Heer zu kämpfen. Sichere die Wälle gegen das Heer der Orks, das die Bergfestung belagert.",
			"Heute Nacht wird das Land befleckt mit dem Blut Rohans. Es gibt kein Morgen für die Menschen. Saurons Heer hat die Außenmauern von Helms Klamm durchbrochen. Verteidige  das Volk von Rohan gegen das Heer der Orks.",
			"Rüste dich zum Kampf. Wirf diese Kreaturen in den Abgrund. Die letzte Schlacht um Mittelerde hat begonnen. Verteidige Minas Tirith, Gondors Hauptstadt. Erfülle deine Bestimmung u. werde der eine, rechtmäßige König.",
			"Wird geladen . . .",
			"Neues Spiel",
			"Weiter",
			"Level: Normal",
			"Level: Experte",
			"Ton: Ein",
			"Ton: Aus",
			"Vibration: Ein",
			"Vibration: Aus",
			"Info",
			"Beenden",
			"Hilfe",
			"Neustart",
			"Optionen",
			"Highscores löschen",
			"Ja",
			"Nein",
			"Glückwunsch!\nDu hast es geschafft!",
			"Bist du sicher, dass du das Spiel abbrechen möchtest?",
			"Möchtest du das Spiel beenden?",
			"Möchtest du alle Highscores zurücksetzen?",
			"Möchtest du neu starten?",
			"Info",
			"Hilfe",
			"More Games",
			"Weiter",
			"Optionen",
			"Hauptmenü",
			"Fortfahren",
			"Abgeschlossen",
			"Zeit",
			"Leben",
			"Punkte",
			"Highscore",
			"Prolog",
			"Tor nach Moria",
			"Minen von Moria",
			"Helms Klamm",
			"Halle der Könige",
			"Minas Tirith",
			"Taste 4 oder 6: Bewegen",
			"Für kleine Schritte Bewegungstasten kurz drücken. Zum Laufen gedrückt halten.",
			"Taste 2: Springen",
			"Taste 8: Nach unten\n Taste 2: Nach oben",
			"Taste 5: Fässer zerstören",
			"Zaubertrank in Fässern verleiht neues Leben od. Elbenumhang.",
			"Einige Fässer gehen in Flammen auf.",
			"Spring, dann weiche mit Taste 8 den Pfeilen aus. Dabei kannst du mit Taste 5 angreifen.",
			"Auch Feuer und Steine töten Orks.",
			"Taste 0: Verstecken Einsatz begrenzt",
			"Taste 2: Hebel aktivieren",
			"Auch wenn du stirbst und zurückkehrst, bleiben die Tore offen.",
			"Zum Türöffnen: Taste 2",
			"Kundendienst:\nsupport@publisher.example\n\nPublisher:\nAcme Games Ltd.\n\nCODE & MANAGEMENT:\nAlex Doe\n\nGRAFIKEN:\nSam Roe\n\nSPIELENTWURF:\nChris Poe\n\n(c) MMIV New Line Productions, Inc. Alle Rechte vorbehalten. Der Herr der Ringe und die Namen der Personen, Gegenstände, Ereignisse und Orte sind Marken von The Saul Zaentz Company d/b/a Tolkien Enterprises, die unter Lizenz von New Line Productions, Inc. Game Technology  Acme Games Ltd. 2004. verwendet werden. Alle Rechte vorbehalten. Veröffentlicht von Acme Games, Ltd. Acme, Acme Games und das Bubbles-Logo sind eingetragene Marken von Acme Games Ltd.",
			"Taste 4: Nach links\nTaste 6: Nach rechts\nTaste 5: Angreifen\nTaste 0: Verstecken\nVerschwinden braucht den grünen Trank auf.\nTaste 2, Aufwärtspfeil: Springen od. Hebel aktivieren\nTaste 8, Abwärtspfeil: Ausweichen\nLinke Bildschirmtaste: Spielmenü öffnen\nDer Expertenmodus hat doppelt so schnelle Orks u.\nkeine Checkpoints. Mit deinem Tod schließen sich die Tore.\nDer Spieler kann max. 2 Elbenumhänge haben.\n",
			"menü"
		},
		{
			"El mundo ha cambiado. Gran parte de lo que fue se ha perdido.\nSauron, el Señor Oscuro, ha vuelto y piensa recuperar el Anillo Único.\nInicia tu búsqueda como Aragorn, hijo de Arathorn, para reunificar los reinos de la Tierra Media.",
			"Hay criaturas más viejas y repugnantes que los orcos en las profundidades del mundo. Recorre las minas de Moria para llegar a Rohan.\nCuidado con las criaturas que acechan en las antiguas estancias de los enanos.",
			"Hemos bloqueado las puertas. El suelo tiembla por los tambores de las profundidades.\nLos orcos han invadido la tumba de Balin. Atraviesa la tumba traicionera para descubrir una salida y seguir tu camino hacia Rohan.",
			"La esperanza no \tte salvará: ha abandonado estas tierras. Aceptas viajar al Abismo de Helm con el rey Théoden para luchar contra el ejército oscuro. Protege las murallas de las fuerzas de los orcos que asedian la fortaleza de la montaña.",
			"Esta noche la tierra se teñirá con la sangre de Rohan. El sol no volverá a salir para los hombres. Las fuerzas de Sauron han franqueado los muros exteriores del Abismo de Helm. Defiende al pueblo de Rohan de las hordas de orcos.",
			"Prepárate para la batalla. Envía a estas bestias despreciables al abismo. La batalla final de la Tierra Media ha mpezado. Protege la ciudad de Minas Tirith de Gondor y cumple con tu destino convirtiéndote en el único rey.",
			"Cargando",
			"Partida nueva",
			"Continuar",
			"Dificultad: Normal",
			"Dificultad: Experto",
			"Sonido: On",
			"Sonido: Off",
			"Vibración: On",
			"Vibración: Off",
			"Info",
			"Salir",
			"Ayuda",
			"Reiniciar",
			"Opciones",
			"Borrar récords",
			"Sí",
			"No",
			"¡Felicidades!\n¡Has completado el juego!",
			"¿Seguro que quieres salir de la partida?",
			"¿Quieres salir?",
			"¿Quieres restablecer todos los récords?",
			"¿Quieres reiniciar?",
			"Info",
			"Ayuda",
			"- MÁS JUEGOS -",
			"Continuar",
			"Opciones",
			"Menú principal",
			"Reanudar",
			"Completado",
			"Tiempo",
			"Vidas",
			"Puntuación",
			"Mejor puntuación",
			"Prólogo",
			"Puertas de Moria",
			"Minas de Moria",
			"Abismo de Helm",
			"Sala del Trono",
			"Minas Tirith",
			"Pulsa 4 o 6 para moverte.",
			"Pulsa rápidamente una tecla de movimiento para dar un paso corto. Mantenla pulsada para correr.",
			"Pulsa 2 para saltar.",
			"Pulsa 8 para bajar y 2 para trepar.",
			"Pulsa 5 para destruir barriles",
			"Las pócimas de los barriles llenan la vida o la capa élfica.",
			"Algunos barriles estallan.",
			"Salta y pulsa 8 para esquivar las flechas. Al esquivar, pulsa 5 para atacar.",
			"El fuego y las piedras también matan a los orcos.",
			"Pulsa 0 para esconderte. Uso limitado.",
			"Pulsa 2 para activar una palanca.",
			"Aunque mueras y luego resucites, las puertas activas permanecerán abiertas.",
			"Pulsa 2 para entrar por una puerta.",
			"Atención al cliente:\nsupport@publisher.example\n\nPublicado por:\nAcme Games, Ltd.\n\nCÓDIGO Y GESTIÓN:\nAlex Doe\n\nGRÁFICOS:\nSam Roe\n\nDISEÑO DEL JUEGO:\nChris Poe\n\n(c) MMIV New Line Productions, Inc. Reservados todos los derechos. \"El Señor de los Anillos\" y los nombres de personajes, objetos, hechos y lugares del presente producto son marcas comerciales de The Saul Zaentz Company d/b/a Tolkien Enterprises usadas con licencia por New Line Productions, Inc. Game Technology (c) Acme Games Ltd. 2004. Reservados todos los derechos. Publicado por Acme Games, Ltd. Acme, Acme Games y el logotipo de las burbujas son marcas comerciales registradas de Acme Games Ltd.",
			"Pulsa 4, 6, izquierda, derecha para moverte.\nPulsa 5 para atacar.\nPulsa 0 para esconderte.\nLas pócimas verdes sirven para desaparecer.\nPulsa 2, flecha arriba para saltar o activar palancas.\nPulsa 8, flecha abajo para agacharte.\nLa tecla izquierda abre el menú del juego.\nEn modo experto, los orcos son el doble de rápidos y no hay puntos de control. Las puertas se cierran cuando mueres. El jugador puede tener un máximo de 2 capas élficas.\n",
			"menú"
		},
		{
			"Le monde a changé. Presque tout ce qui existait est perdu. Sauron, Seigneur des ténèbres, est de retour et pense récupérer l'Anneau Unique. Initiez votre quête comme Aragorn, fils d'Arathorn, pour réunifier la Terre du Milieu.",
			"Il y a des choses plus vieilles et hideuses que les orques dans les profondeurs du monde. Parcourez les mines de la Moria pour atteindre Rohan. Attention aux créatures tapies dans l'ombre des anciens manoirs des Nains.",
			"Nous avons bloqué les portes. Le sol tremble sous les tambours des profondeurs. Le tombeau de Balin est envahi d'orques. Franchissez le tombeau traître pour trouver la sortie et continuez le voyage vers Rohan.",
			"L'espoir ne vous sauvera pas, il a abandonné ces terres. Vous avez accepté d'aller au Gouffre de Helm avec le roi Théoden pour lutter contre l'armée des ténèbres. Protégez les remparts contre les orques assiégeant la forteresse.",
			"Cette nuit, le sang de Rohan coulera sur cette terre. Les hommes ne verront pas l'aube. Les forces de Sauron ont franchi les limites du Gouffre de Helm. Protégez le peuple de Rohan contre les hordes d'orques.",
			"Le combat est proche. Envoyez ces bêtes hideuses au fond de l'abîme. La bataille finale pour la Terre du Milieu a commencé. Protégez la de Minas Tirith et devenez le Roi, l'Unique, pour accomplir votre destin.",
			"Chargmt",
			"Nouv. partie",
			"Continuer",
			"Difficulté Normale",
			"Difficulté Expert",
			"Son On",
			"Son Off",
			"Vibreur On",
			"Vibreur Off",
			"Infos",
			"Quit.",
			"Aide",
			"Reprise",
			"Options",
			"Effacer scores",
			"Oui",
			"Non",
			"Félicitations !\nPartie terminée",
			"Êtes-vous sûr de vouloir quitter la partie en cours ?",
			"Voulez-vous quitter ?",
			"Voulez-vous réinitialiser tous les scores ?",
			"Voulez-vous reprendre ?",
			"Infos",
			"Aide",
			"Autres Jeux",
			"Continuer",
			"Options",
			"Menu princ.",
			"Retour",
			"Terminé",
			"Temps",
			"Ressusc.",
			"Score",
			"Meill. score",
			"Prologue",
			"Porte Moria",
			"Mines de Moria",
			"Gouffre Helm",
			"Château du roi",
			"Minas Tirith",
			"Dépl : 4 ou 6.",
			"Pour faire un petit pas, appuyez et relâchez vite une touche de déplac. Pour courir, ne relâchez pas.",
			"Saut : pressez 2.",
			"Pour descendre, pressez 8 et pour monter, 2.",
			"Pour détruire des tonneaux, pressez 5.",
			"Potions trouvées regénérant la vie ou manteau elfique.",
			"Certains tonneaux peuvent s'enflammer.",
			"Sautez et pressez 8 : (évite les flèches). Pour esquiver et attaquer, 5.",
			"Feu et pierres tuent aussi les orques.",
			"Se cacher, pressez 0. Utilisation limitée.",
			"Pour actionner un levier, pressez 2.",
			"Si vous mourez et ressuscitez, les portes activées resteront ouvertes.",
			"Appuyez sur 2 pour ouvrir une porte.",
			"SAV :\nsupport@publisher.example\n\néditeur :\nAcme Games, Ltd.\n\nCODE ET GESTION :\nAlex Doe\n\nRÉALISATION GRAPHIQUE :\nSam Roe\n\nCONCEPTION DU JEU :\nChris Poe\n\n(c) MMIV New Line Productions, Inc. Tous droits réservés. Le Seigneur des Anneaux ainsi que le nom des personnages, les événements, les éléments et lieux ci-inclus sont des marques de The Saul Zaentz Company d/b/a Tolkien Enterprises exploitées sous licence par New Line Productions, Inc. Game Technology  Acme Games Ltd. 2004. Tous droits réservés.Éditeur : Acme Games Ltd. Acme, Acme Games et le logo en forme de bulles sont des marques de Acme Games Ltd.",
			"Dépl. droit/gche, 4 et 6.\nAttaque, pressez 5.\nSe cacher, pressez 0.\nPotions vertes pour disparaître.\nSauter ou activer les leviers, pressez 2, flèche vers le haut.\nEsquiver, pressez 8 flèche vers le bas.\nLa touche droite ouvre le menu de part.\nMode Expert : orques 2 fois plus rapides. Pas de points de contrôle.\nLes portes ne restent pas ouvertes si vous mourez.\nLe joueur peut avoir un maximum de 2 manteaux elfiques.",
			"menu"
		},
		{
			"Il mondo è cambiato. Molto di ciò che era si è perduto. Sauron, il Signore Tenebroso, è tornato per riconquistare l'Unico Anello. Tu sarai Aragorn figlio di Arathorn e dovrai riunificare le popolazioni della Terra di Mezzo.",
			"Esistono esseri più antichi e terribili degli Orchetti nelle viscere della terra. Attraversa le Miniere di Moria per raggiungere Rohan. Fai attenzione alle creature che infestano le antiche dimore dei Nani.",
			"Le porte sono bloccate. La terra trema al rullo dei tamburi nell'oscurità. La tomba di Balin è in mano agli Orchetti. Attraversa l'insidioso sepolcro per uscire e proseguire il viaggio verso Rohan.",
			"Non aggrapparti alla speranza ormai dimenticata in queste terre. Accetti di recarti al Fosso di Helm con Re Theoden per combattere contro l'esercito delle tenebre. Proteggi i bastioni dagli Orchetti che assediano la fortezza sulla montagna!",
			"Con il buio la terra verrà macchiata dal sangue di Rohan. Molti non arriveranno a vedere l'alba. Le forze di Sauron hanno aperto una breccia nelle mura del Fosso di Helm. Difendi il popolo di Rohan dalle orde di Orchetti.",
			"Preparati a combattere. Spingi queste bestie ripugnanti nell'abisso. La battaglia finale per la Terra di Mezzo è cominciata. Proteggi la città di Minas Tirith perché si compia la profezia e tu possa diventare il Re dei reami uniti.",
			"Caricamento in corso",
			"Nuova partita",
			"Continua",
			"Modalità: Normale",
			"Modalità: Esperto",
			"Audio: On",
			"Audio: Off",
			"Vibrazione: On",
			"Vibrazione: Off",
			"Info",
			"Esci",
			"Guida",
			"Riprendi",
			"Opzioni",
			"Cancella record",
			"Sì",
			"No",
			"Complimenti!\nHai completato il gioco.",
			"Terminare la partita in corso?",
			"Uscire?",
			"Azzerare tutti i record?",
			"Riprendere la partita?",
			"Info",
			"Guida",
			"Altri Giochi",
			"Continua",
			"Opzioni",
			"Menu principale",
			"Riprendi",
			"Completato",
			"Tempo imp.",
			"Vite",
			"Punteggio",
			"Record",
			"Prologo",
			"Porte di Moria",
			"Miniere di Moria",
			"Fosso di Helm",
			"Sala del trono",
			"Minas Tirith",
			"Premi 4 o 6 per spostarti.",
			"Premi e rilascia rapidamente uno dei tasti per camminare. Tienilo premuto per correre.",
			"Premi 2 per saltare.",
			"Premi 2 per andare su e 8 per tornare giù.",
			"Premi 5 per distruggere le botti.",
			"Le pozioni nelle botti danno energia o mantelli elfici.",
			"Alcune botti esplodono.",
			"Salta e premi 8 per schivare le frecce. Mentre ti pieghi puoi attaccare premendo 5.",
			"Il fuoco e i macigni uccidono anche gli Orchetti.",
			"Premi 0 per nasconderti. L'utilizzo della funzione è limitato.",
			"Premi 2 per attivare una leva.",
			"Le porte rimarranno aperte anche se muori e risusciti.",
			"Premi 2 per entrare nella porta.",
			"Servizio clienti:\nsupport@publisher.example\n\nPubblic. da:\nAcme Games, Ltd.\n\nCODICE E GESTIONE:\nAlex Doe\n\nGRAFICA:\nSam Roe\n\nDESIGN GIOCO:\nChris Poe\n\n(c) MMIV New Line Productions, Inc. Tutti i diritti riservati. Il Signore degli Anelli e i relativi nomi di personaggi, oggetti ed eventi sono marchi di The Saul Zaentz Company d/b/a Tolkien Enterprises, concessi in licenza dalla New Line Productions, Inc. Game Technology Acme Games Ltd. 2004. Tutti i diritti riservati. Pubblicato da Acme Games, Ltd. Acme, Acme Games e il logo a bolla sono marchi di Acme Games, Ltd.",
			"Premi 4, 6 e freccia destra/sinistra per spostarti.\nPremi 5 per attaccare.\nPremi 0 per nasconderti.\nLe pozioni verdi consentono di scomparire.\nPremi 2 o freccia Su per saltare o attivare le leve.\nPremi 8 o freccia Giù per piegarti.\nPer aprire il menu del gioco utilizza il tasto freccia Sinistra.\nIn modalità Esperto, gli Orchetti si muovono a doppia velocità e non ci sono posti di controllo.\nQuando muori le porte non rimarranno aperte.\nPuoi accumulare un massimo di 2 mantelli elfici.",
			"menu"
		}
	};
	
	/**
	 * Draws the frame without scroll icons and returns the free height between header and footer.
	 */
	public static int drawFrame(Graphics g)
	{
		return drawFrameWithPanels(g, false, false);
	}

	/**
	 * Bitmap width per string id, where 0 means not yet measured; setLanguage sizes it.
	 */
	private static int[] stringWidths;
	/**
	 * Lines from wrapText per string id, filled lazily by getLineCount.
	 */
	private static String[][] wrappedLines;
	/**
	 * The single open resource; every read method below takes bytes from it, so only one file can
	 * be read at a time.
	 */
	public static InputStream resourceStream;
	
	// draws the menu frame and returns the height of the free area below y = 67
	public static int drawFrameWithPanels(Graphics g, boolean showLeft, boolean showRight)
	{
		// The clip is reset to the full 176 x 220 screen because callers may leave a narrower text
		// clip.
		g.setClip(0, 0, 176, 220);
		
		menuSprite.skipClip = true;
		
		// Tiles the background in two columns at x 0 and 88. The step is 51, so rows start at y 0,
		// 51, 102, 153 and 204.
		for (int i = 0; i < 220; i += 50, i++)
		{
			menuSprite.drawWithFlip(g, 0, 0, i, 0);
			menuSprite.drawWithFlip(g, 0, 88, i, 0);
		}
		
		int topY = 11;
		int bottomY = 208;
		int leftX = 4;
		int rightX = 176 - leftX - 1;
		int leftTile = leftX;
		int rightTile = rightX + 1;
		int barX = 13;
		int barTopY = 4;
		int barBottomY = 214;
		
		// Title image centred at y 15; the header piece goes right under it, and its bottom edge
		// is where the free area starts.
		int centerX = (176 - titleSprite.widths[0]) / 2;
		int rowY = 15;
		
		titleSprite.drawWithFlip(g, 0, centerX, rowY, 0);
		
		int menuX = (176 - menuSprite.widths[1] * 2) / 2;
		int menuRowY = rowY + titleSprite.heights[0];
		
		// Header and footer pieces are each drawn twice, the second time with flip 1 at the left
		// position plus twice the piece width.
		menuSprite.drawWithFlip(g, 1, menuX, menuRowY, 0);
		menuSprite.drawWithFlip(g, 1, menuX + (menuSprite.widths[1] * 2), menuRowY, 1);
		menuRowY += menuSprite.heights[1];
		
		int panelX = (176 - menuSprite.widths[2] * 2) / 2;
		// The footer top is 11 pixels plus its height above the screen bottom; the returned space
		// is the gap from the header bottom to this line.
		int panelY = 220 - menuSprite.heights[2] - 11;
		
		menuSprite.drawWithFlip(g, 2, panelX, panelY, 0);
		menuSprite.drawWithFlip(g, 2, panelX + (menuSprite.widths[2] * 2), panelY, 1);
		
		// Icons 2 and 3 sit on the footer; callers pass true for a direction that can still
		// scroll.
		if (showLeft)
		{
			iconSprite.drawWithFlip(g, 2, 70, panelY, 0);
		}
		
		if (showRight)
		{
			iconSprite.drawWithFlip(g, 3, 100, panelY, 0);
		}
		
		int space = panelY - menuRowY;
		
		// Side borders are three 1-pixel lines, black outermost and then two lighter colours
		// moving inward, at x 4, 5, 6 on the left and 171, 170, 169 on the right.
		g.setColor(0x000000);
		g.drawLine(leftX, topY, leftX, bottomY);
		g.drawLine(rightX, topY, rightX, bottomY);
		
		g.setColor(0x916026);
		g.drawLine(++leftX, topY, leftX, bottomY);
		g.drawLine(--rightX, topY, rightX, bottomY);

		g.setColor(0xEA9A2B);
		g.drawLine(++leftX, topY, leftX, bottomY);
		g.drawLine(--rightX, topY, rightX, bottomY);
		
		// Bars and corner pieces are drawn after the border lines, so where they overlap the
		// pieces are on top.
		menuSprite.drawWithFlip(g, 3, barX, barTopY, 0);
		menuSprite.drawWithFlip(g, 3, barX + (menuSprite.widths[3] * 2), barTopY, 1);

		menuSprite.drawWithFlip(g, 4, leftTile, barTopY, 0);
		menuSprite.drawWithFlip(g, 4, rightTile, barTopY, 1);

		menuSprite.drawWithFlip(g, 5, leftTile, bottomY, 0);
		menuSprite.drawWithFlip(g, 5, rightTile, bottomY, 1);
		
		menuSprite.drawWithFlip(g, 3, barX, barBottomY, 0);
		menuSprite.drawWithFlip(g, 3, barX + (menuSprite.widths[3] * 2), barBottomY, 1);
		
		return space;
	}

	/**
	 * Centres string title in a black box on the top bar, with icons 6 and 7 at both ends and a
	 * yellow underline at y 14. The box and the label use the same bitmap width, so they stay
	 * aligned.
	 */
	public void drawTitleBar(Graphics g, int title)
	{
		int width = measureText(getString(title));
		int x = (176 - width) / 2;
		
		g.setColor(0x000000);
		g.fillRect(x - 2, 2, width + 2, 14);
		
		drawCenteredLabel(g, title, 0, 2);
		
		iconSprite.drawWithFlip(g, 6, x - 7, 1, 0);
		iconSprite.drawWithFlip(g, 7, x + width, 1, 0);
		
		g.setColor(0xD9C410);
		g.drawLine(x, 14, x + width, 14);
	}
	
	/**
	 * Lays out menuItems[menuId] in 12-pixel rows centred in the frame's free area and keeps the
	 * selected row visible. For example, with 120 pixels of space and 6 items, rows start at 67 +
	 * (120 - 72) / 2 = 91, and selected item 3 sits at 127. If a long list put it below 67 + 120 -
	 * 12 = 175, it is pinned at 175 and the whole list shifts up.
	 */
	public void drawMenu(Graphics g, boolean showPause)
	{
		int space = drawFrame(g);
		
		final int top = 67;
		int menuTop = top + (space - itemCount * 12) / 2;
		
		int rowY = menuTop;
		
		final int step = 5;
		
		int y = selected * 12 + menuTop;
		
		int bottomPos = top + space - 12;
		
		// keep the selected item inside the visible area
		if (y < top)
		{
			y = top;
			rowY = y - selected * 12;
		}
		else if (y > bottomPos)
		{
			y = bottomPos;
			rowY = y - selected * 12;
		}
		
		// A list taller than the space gets both scroll icons by drawing the frame again over the
		// first one.
		if (itemCount * 12 > space)
		{
			drawFrameWithPanels(g, true, true);
		}
		
		// Level select and options get title bars with strings 31 and 32; the main and pause menus
		// have none.
		if (menuId == 1)
		{
			drawTitleBar(g, 31);
		}
		else if (menuId == 3)
		{
			drawTitleBar(g, 32);
		}
		
		// Tracks the leftmost label start, so the cursor sits left of the widest visible label
		// whatever row is selected.
		int x = 176;
		
		g.setClip(0, top, 176, space);
		
		for (int i = 0; i < itemCount; i++)
		{
			// Rows more than one row outside the area are skipped, and the clip set above trims
			// the partly visible ones.
			if (rowY >= top - 12 && rowY <= bottomPos + 12)
			{	
				int tempX = drawCenteredLabel(g, menuItems[menuId][i], 0, rowY);
				
				if (tempX < x)
				{
					x = tempX;
				}
			}
			
			rowY += 12;
		}
		
		x -= 2 + cursorSprite.widths[0];
		
		// The cursor cycles through six frames, one per loop pass, and is drawn 2 pixels below the
		// selected row's y (y - 3 + 5).
		cursorSprite.drawWithFlip(g, frameCount % 6, x, y - 3 + step, 0);
		
		boolean showDown = false;
		
		// The right icon appears only on the two submenus that accept 0x100 as back in
		// handleMenuInput.
		if (menuId == 1 || menuId == 3)
		{
			showDown = true;
		}
		
		drawScrollArrows(g, true, showDown);
	}

	/**
	 * Draws icon 0 at the bottom left and icon 1 at the bottom right, both 12 pixels above where
	 * the icon would touch the screen bottom. The clip is reset first because callers leave a
	 * narrow text clip.
	 */
	public static void drawScrollArrows(Graphics g, boolean up, boolean down)
	{
		g.setClip(0, 0, 176, 220);
		
		int arrowY = 220 - iconSprite.heights[1] - 12;
		
		if (up)
		{
			iconSprite.drawWithFlip(g, 0, 18, arrowY, 0);
		}
		
		if (down)
		{
			iconSprite.drawWithFlip(g, 1, 176 - iconSprite.widths[1] - 18, arrowY, 0);
		}		
	}
	
	/**
	 * Draws the softkey labels Exit and menu plus the play time. elapsedSeconds is recomputed
	 * every frame from the restart time minus world.pausedTime, and minutes and seconds are
	 * padded to two digits.
	 */
	public void drawTimer(Graphics g)
	{
		// Icon 4 goes in the top-left corner and icon 5 flush with the screen bottom.
		iconSprite.drawWithFlip(g, 4, 0, 0, 0);
		iconSprite.drawWithFlip(g, 5, 0, 220 - iconSprite.heights[5], 0);
		
		// String 16 is right-aligned and string 61 left-aligned, each 10 pixels in from its edge,
		// on the bottom row.
		drawAlignedText(g, getString(16), -10, 205, 2);
		drawAlignedText(g, getString(61), 10, 205, 1);
		
		// time elapsed
		elapsedSeconds = (System.currentTimeMillis() - world.player.restartTime - world.pausedTime) / 1000L;
		
		String temp = "";
		
		// Example: 125 seconds gives minutes 2, drawn as 02, and seconds 5, drawn as 05, around a
		// centred colon.
		int timeMinutes = (int) (elapsedSeconds / 60L);
		
		if (timeMinutes < 10)
		{
			temp = "0";
		}
		
		drawAlignedText(g, temp + timeMinutes, 75, 204, 1);
		drawAlignedText(g, ":", 0, 204, 0);
		
		temp = "";
		
		long timeSeconds = elapsedSeconds % 60L;
		
		if (timeSeconds < 10)
		{
			temp = "0";
		}
		
		drawAlignedText(g, temp + timeSeconds, 90, 204, 1);
	}
	
	/**
	 * Shows a menu and prepares its rows. The options and pause menus rewrite their setting labels
	 * from current values, and the pause menu also pauses the world timer. The level select lists
	 * only unlocked levels, with the cursor on the highest: with maxLevelNormal 2 it shows three
	 * rows and selects row 2. keyState is cleared so the key that opened the menu does not act on
	 * it.
	 */
	public void setMenu(int id)
	{
		keyState = 0;
		
		menuId = id;
		itemCount = menuItems[id].length;
		
		if (id == 3)
		{
			menuItems[id][0] = difficulty == 0 ? 9 : 10;
			menuItems[id][1] = soundOn ? 11 : 12;
			menuItems[id][2] = vibrationOn ? 13 : 14;
			selected = 1;
		}
		
		if (id == 2)
		{
			// Paired with world.resumeTimer() when Resume is chosen.
			world.pauseTimer();
			
			selected = 0;
			menuItems[id][1] = soundOn ? 11 : 12;
			menuItems[id][2] = vibrationOn ? 13 : 14;
		}
		
		if (id == 1)
		{
			// only the unlocked levels are listed
			if (difficulty == 0)
			{
				itemCount = maxLevelNormal + 1;
			}
			else
			{
				itemCount = maxLevelExpert + 1;
			}
			
			selected = itemCount - 1;
		}
	}
		
	/**
	 * Acts on the select key. In state 12 it carries out the confirmed pendingAction and returns;
	 * otherwise it runs the action of the highlighted item, after clearing keyState so a held key
	 * does not repeat it next frame.
	 */
	public void handleSelect(Graphics g)
	{
		// Sound 12 plays before any branch, so branches that stop the sound cut it short.
		soundPlayer.play(12);
		
		if (state == 12)
		{
			switch (pendingAction)
			{
				case 24:
					// leave the game in progress
					showMainMenu();
					
					return;
					
				case 25:
					// exit the application
					soundPlayer.stop();
					
					// State 0 makes run leave its loop and destroy the MIDlet.
					state = 0;
					
					return;
					
				case 26:
					// erase the high scores
					for (int i = 0; i < 6; i++)
					{
						bestScores[i] = 0;
					}
					
					saveSettings();
					
					// menuId is still 3, so the options menu is shown again after erasing.
					state = 4;
					keyState = 0;
					
					return;
					
				case 27:
					// restart the level
					menuId = -1;
					// Back to gameplay in state 9 with no intro or reload; the menu is closed
					// first so updateInput stops routing keys to it.
					state = 9;
					
					world.resetLevel(true);
					
					return;
					
				default:
					break;
			}
		}
		
		keyState = 0;
		
		int[] arr = menuItems[menuId];

		switch (arr[selected])
		{
			case 7:
				// New Game
				keyState = 0;
				
				menuId = -1;
				
				startLevel(g, 0);
				
				break;
				
			case 8:
				// Continue: choose one of the unlocked levels
				setMenu(1);
				
				break;
				
			case 9:
			case 10:
				// change game difficulty
				difficulty = 1 - difficulty;
				
				// The difficulty is saved at once, and the label in row 3 is updated to match.
				menuItems[menuId][0] = difficulty == 0 ? 9 : 10;
				
				saveSettings();
				
				break;
				
			case 11:
			case 12:
				// toggle sound
				soundOn = !soundOn;
				
				// Sound is stopped when switched off, and sound 3 plays only when it has just been
				// switched on.
				if (!soundOn)
				{
					soundPlayer.stop();
				}
				
				menuItems[menuId][1] = soundOn ? 11 : 12;
				
				if (soundOn)
				{
					soundPlayer.play(3);
				}
				
				saveSettings();
				
				break;
				
			case 13:
			case 14:
				// toggle vibration
				vibrationOn = !vibrationOn;
				
				menuItems[menuId][2] = vibrationOn ? 13 : 14;
				
				if (vibrationOn)
				{
					soundPlayer.vibrate();
				}
				
				saveSettings();
				
				break;
				
			case 15:
				// go to about screen
				scrollY = 0;
				// The about text is string 59 and is scrolled from the top in state 5.
				menuId = -1;
				keyState = 0;
				markAction(59);
				
				soundPlayer.play(2);
				
				state = 5;
				
				break;
				
			case 16:
				// ask before exiting
				pendingAction = 25;
				keyState = 0;
				
				markAction(pendingAction);
				
				// fromMenu lets a no answer go back to the main menu instead of to the game.
				fromMenu = state == 4;
				state = 12;
				
				break;
				
			case 17:
				// go to game help
				scrollY = 0;
				// Help can be opened from the main or pause menu; fromMenu tells updateInput where
				// to return.
				menuId = -1;
				keyState = 0;
				markAction(60);
				fromMenu = state == 4;
				
				state = 6;
				
				break;
				
			case 18:
				// ask before restarting
				pendingAction = 27;
				keyState = 0;
				
				markAction(pendingAction);
				
				state = 12;
				
				break;
				
			case 19:
				// go to options
				setMenu(3);
				
				break;
				
			case 20:
				// ask before erasing the scores
				keyState = 0;
				pendingAction = 26;
				
				markAction(pendingAction);
				
				state = 12;
				
				break;
				
			case 33:
				// ask before leaving to the main menu
				pendingAction = 24;
				keyState = 0;
				
				markAction(pendingAction);
				
				state = 12;
				
				break;
				
			case 34:
				// resume the game
				menuId = -1;
				
				// Closing the pause menu resumes the timer paused in setMenu(2); state stays 9, so
				// play continues on the next frame.
				world.resumeTimer();
				
				break;
				
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
				// start the chosen level
				menuId = -1;
				
				// Ids 40 to 45 map to levels 0 to 5.
				startLevel(g, arr[selected] - 40);
				
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Draws the end-of-level summary from the values finishLevel stored: level name and the
	 * completed label, then time, respawns on normal difficulty only, score, and the stored best
	 * for the level. Only seconds are padded, so 125 seconds shows as 2 : 05. Rows are 12 pixels
	 * apart, with an extra 8-pixel gap after the headline.
	 */
	public static void drawResults(Graphics g)
	{
		drawFrame(g);
		
		int rowY = 67;
		
		int level = 40 + levelIndex;
		
		drawAlignedText(g, getString(level), 0, rowY, 0);
		rowY += 12;
		
		drawAlignedText(g, getString(35), 0, rowY, 0);
		rowY += 20;
		
		drawAlignedText(g, getString(36), 16, rowY, 1);
		
		String temp = elapsedSeconds / 60L + " : ";
		long timeSeconds = elapsedSeconds % 60L;
		
		if (timeSeconds < 10)
		{
			temp += "0";
		}
		
		drawAlignedText(g, temp + timeSeconds, -16, rowY, 2);
		rowY += 12;
		
		if (difficulty == 0)
		{
			drawAlignedText(g, getString(37), 16, rowY, 1);
			drawAlignedText(g, "" + world.player.restartCount, -16, rowY, 2);
			rowY += 12;
		}
		
		drawAlignedText(g, getString(38), 16, rowY, 1);
		drawAlignedText(g, "" + score, -16, rowY, 2);
		rowY += 12;
		
		drawAlignedText(g, getString(39), 16, rowY, 1);
		drawAlignedText(g, "" + bestScores[levelIndex], -16, rowY, 2);
		
		drawScrollArrows(g, true, false);
	}

	/**
	 * Only picks the language; assets are loaded later through showLogo and the loading states.
	 */
	public MainCanvas(int lang)
	{
		setLanguage(lang);
	}
	
	/**
	 * Drops the previous Level and runs the garbage collector before making a new one, so two
	 * levels are never held at once. It then starts image loading from moria.frm for levels 0 to 2
	 * or minas_tirith.frm for 3 to 5, and levels 3 and 4 get skyImage as tileImage. State 14 then
	 * calls buildLevelImages each frame.
	 */
	public void loadLevel(int level)
	{
		soundPlayer.stop();
		world = null;
		System.gc();
		world = new Level();
		
		if (level > 2 && level != 5)
		{
			world.tileImage = skyImage;
		}
		
		world.renderer = new ImageSet();
		
		String fileName;
		
		if (level < 3)
		{
			fileName = "moria.frm";
		}
		else
		{
			fileName = "minas_tirith.frm";
		}
		
		world.renderer.load(fileName);
		
		loadStep = 0;
		
		state = 14;
	}
	
	// builds up to ten level images per call
	public boolean buildLevelImages()
	{
		if (loadStep >= world.renderer.imageCount)
		{
			// resourceStream is closed once every image is built, before render goes on to
			// world.loadLevel.
			closeResource();
			
			return true;
		}

		// Ten images are built at a time only while more than ten remain, and the tail is built
		// one per call. With 25 images: 0 to 10, 10 to 20, then five single calls up to 25, and
		// the eighth call returns true.
		if (loadStep + 10 < world.renderer.imageCount)
		{
			for (int i = 0; i < 10; i++)
			{
				world.renderer.buildImage(loadStep);
				loadStep++;
			}
		}
		else
		{
			world.renderer.buildImage(loadStep);
			loadStep++;
		}
		return false;
	}
	
	/**
	 * Returns to the main menu from anywhere: it frees the level, restarts the 500 ms key guard
	 * and plays sound 0.
	 */
	public void showMainMenu()
	{
		selected = 0;
		world = null;
		startTime = System.currentTimeMillis();
		setMenu(0);
		
		state = 4;
		
		soundPlayer.play(0);
	}
	
	/**
	 * Begins the intro text rather than the level: state 7 scrolls strings[level] and only then
	 * moves on to loading.
	 */
	public void startLevel(Graphics g, int level)
	{
		keyState = 0;
		actionPressed = false;
		soundPlayer.stop();
		
		levelIndex = level;
		
		scrollMode = 0;
		state = 7;
		
		markAction(level);
		
		// scrollY starts at minus the free height, so the first line is drawn just below the
		// visible area and scrolls up into view.
		scrollY = -drawFrame(g);
		animFrame = 0;
		
		soundPlayer.play(1);
	}
	
	/**
	 * Start of the screen sequence. State 1 draws the logo for one frame, then state 2 runs
	 * loadAssets from step 0.
	 */
	public void showLogo()
	{
		setFullScreenMode(true);
		
		logoSprite = new ImageSet();
		logoSprite.loadAll("logo.frm");
		
		state = 1;
		loadStep = 0;
	}
	
	/**
	 * Loads one group per call, so frames keep running during loading: font, settings, sound,
	 * animation tables, background, then sky and menu images. It returns true on step 5 without
	 * advancing, and render then resets loadStep for loadGameAssets. The font comes first because
	 * later screens depend on it for all bitmap text.
	 */
	public boolean loadAssets()
	{
		switch (loadStep)
		{
			case 0:
				fontSprite = new ImageSet();
				fontSprite.loadAll("font.frm");
				
				for (int i = 0; i < fontSprite.imageCount; i++)
				{
					fontSprite.offsetX[i] = 0;
				}
				
				fontSprite.skipClip = true;
				
				break;
				
			case 1:
				loadSettings();
				
				break;
				
			case 2:
				soundPlayer = new SoundManager();
				
				break;
				
			case 3:
				openResource("anims.pk");
				
				// These five calls run while anims.pk is open, and each result is taken from
				// loadedFrames and loadedFrameData before the next call. The calls and their targets
				// must keep this order.
				Animation.loadTables();
				player.frames = Animation.loadedFrames;
				player.frameData = Animation.loadedFrameData;
	
				Animation.loadTables();
				Orc.orcFrames = Animation.loadedFrames;
				Orc.orcFrameData = Animation.loadedFrameData;
				
				Animation.loadTables();
				Critter.itemFrames = Animation.loadedFrames;
				Critter.itemFrameData = Animation.loadedFrameData;
				
				Animation.loadTables();
				dropFrames = Animation.loadedFrames;
				dropFrameData = Animation.loadedFrameData;

				Animation.loadTables();
				Trap.markerFrames = Animation.loadedFrames;
				Trap.markerFrameData = Animation.loadedFrameData;
				
				closeResource();
				
				break;
				
			case 4:
				backgroundSprite = new ImageSet();
				backgroundSprite.loadSingle("trilogy.png");				
				
				break;
				
			case 5:
				try
				{
					// A failure leaves skyImage null, and loading continues.
					skyImage = Image.createImage("/sky_rohan.png");
				}
				catch (Exception e)
				{
				}
				
				menuSprite = new ImageSet();
				menuSprite.loadAll("menu.frm");
				menuSprite.skipClip = true;
				
				return true;
				
			default:
				break;
		}
		
		loadStep++;
			
		return false;
	}
	
	/**
	 * Second loading stage, run from state 3; step 2 returns true, and render then opens the main
	 * menu.
	 */
	public boolean loadGameAssets()
	{
		switch (loadStep)
		{
			case 0:
				// The background image is only shown while loading ends, so it is released and
				// memory collected before each large sheet.
				backgroundSprite = null;
				System.gc();
				
				player.sheet = new ImageSet();
				player.sheet.loadAll("aragorn.frm");
				
				break;
				
			case 1:
				backgroundSprite = null;
				System.gc();
				
				Orc.orcSheet = new ImageSet();
				Orc.orcSheet.loadAll("orc.frm");
				
				break;
				
			case 2:
				titleSprite = new ImageSet();
				titleSprite.loadAll("title.frm");
				titleSprite.skipClip = true;
				// The cursor, blank and icon sets and all nine spriteSets entries are loaded with
				// a null name while sprites.pk is open, in this order, before it is closed.
				openResource("sprites.pk");
				
				cursorSprite = new ImageSet();
				cursorSprite.loadAll(null);
				
				blankSprite = new ImageSet();
				blankSprite.loadAll(null);
				
				iconSprite = new ImageSet();
				iconSprite.loadAll(null);
				iconSprite.skipClip = true;
				
				for (int i = 0; i <= 8; i++)
				{
					spriteSets[i] = new ImageSet();
					spriteSets[i].loadAll(null);
				}
				
				closeResource();
				
				return true;
				
			default:
				break;
		}
		
		loadStep++;
			
		return false;
	}

	/**
	 * True if any bit of key is set in keyState; callers pass one bit.
	 */
	public static boolean isKeyHeld(int key)
	{
		return (keyState & key) != 0;
	}

 	/**
 	 * Sets bits from both the raw key code and its game action, so key 2 and the device's up key
 	 * both set 0x01.
 	 */
 	public void keyPressed(int key)
    {
    	switch (key)
		{
    		case -7:
    			keyState |= 0x100;
    			
    			break;
    			
    		case -6:
    			keyState |= 0x80;
    			
    			actionPressed = true;
    			
    			break;
    			
    		case -5:
    			keyState |= 0x10;
    			
    			actionPressed = true;
    			
    			break;
    			
    		case KEY_STAR:
    			keyState |= 0x200;
    			
    			break;
    			
    		case KEY_NUM0:
    			keyState |= 0x40;
    			
    			break;
    			
    		case KEY_NUM2:
    			keyState |= 0x01;
    			
    			break;
    			
    		case KEY_NUM4:
    			keyState |= 0x04;
    			
    			break;
    			
    		case KEY_NUM5:
    			keyState |= 0x10;
    			
    			break;
    			
    		case KEY_NUM6:
    			keyState |= 0x08;
    			
    			break;
    			
    		case KEY_NUM8:
    			keyState |= 0x02;
    			
    			break;
    			
    		default:
    			break;
		}
    	
    	// getGameAction throws for a code the device does not map, so the empty catch keeps the
    	// bits already set by the raw switch.
    	try
    	{
	    	switch (getGameAction(key))
			{
	    		case UP:
	    			keyState |= 0x01;
	    			
	    			break;
	    			
	    		case LEFT:
	    			keyState |= 0x04;
	    			
	    			break;
	    			
	    		case RIGHT:
	    			keyState |= 0x08;
	    			
	                break;
	                
	    		case DOWN:
	    			keyState |= 0x02;
	    			
	    			break;
	    			
	    		default:
	    			break;
			}
    	}
    	catch (Exception e)
    	{
		}
    }
    
    /**
     * Runs at the start of every paint. With a menu or dialog open it only handles menu keys;
     * otherwise it handles the keys that change screens: play, about and help scrolling, leaving
     * the results, and switching the intro scroll mode.
     */
    public void updateInput(Graphics g)
    {
		if (menuId != -1)
		{
			// Ignores keys for 500 ms after the main menu appears, so a key still held from the
			// last screen does not pick an item.
			if (state == 4)
			{
				// ignore menu keys for a moment after the main menu appears
				if (System.currentTimeMillis() - startTime < 500)
				{
					return;
				}
			}
			
			handleMenuInput(g);
			
			return;
		}
		
		// Advances the world here and marks drawn, so render does not update it a second time.
		// When 0x80 is held, render opens the pause menu instead and the world is not advanced
		// this frame.
		if (!isKeyHeld(0x80) && state == 9)
		{
			drawn = true;
	    	world.updateEntities(g);
		}
		
		if (state == 11)
		{
			if (isKeyHeld(0x80))
			{
				soundPlayer.play(0);
				
				setMenu(0);
				state = 4;
				
				return;
			}
		}
		
		if (state == 5 || state == 6)
		{
			if (isKeyHeld(0x02))
			{
				int space = drawFrame(g);
				
				// Scrolls by whole rows that fit. With 120 pixels of space the step is 120, so 30
				// lines (360 pixels) stop at scrollY 240, because 240 + 120 is not less than 360.
				int step = roundToRow(space);
				
				if (scrollY + step < lineCount * 12)
				{
					scrollY += step;
				}
				
				keyState = 0;
			}
			else if (isKeyHeld(0x01))
			{
				int space = drawFrame(g);
				
				int step = roundToRow(space);
				
				if (scrollY > 0)
				{
					scrollY -= step;
				}
				
				keyState = 0;
			}
			else if (isKeyHeld(0x100))
			{
				// About is only reached from the main menu. Help goes back there only when
				// fromMenu is set; otherwise play resumes with the timer that the pause menu
				// stopped.
				if (state == 5 || fromMenu)
				{
					keyState = 0;
					
					if (state == 5)
					{
						soundPlayer.play(0);
					}
					
					setMenu(0);
					
					state = 4;
				}
				else
				{
					keyState = 0;
					
					world.resumeTimer();
					
					state = 9;
				}
			}
		}
		
		if (state == 10)
		{
			if (isKeyHeld(0x80))
			{
				// Moves to the next level. After the sixth, finishing on expert also unlocks every
				// normal level and saves. The main menu is then prepared but hidden (menuId -1),
				// so state 11 shows the end message until 0x80 brings the menu back.
				soundPlayer.release();
				levelIndex++;
				
				if (levelIndex == 6)
				{
					// the last level is done
					if (difficulty == 1)
					{
						maxLevelNormal = 5;
						saveSettings();
					}
					
					showMainMenu();
					menuId = -1;
					markAction(23);
					
					soundPlayer.play(2);
					
					state = 11;
					keyState = 0;
				}
				else
				{
					startLevel(g, levelIndex);
				}
			}
		}
		
    	if (state == 7)
    	{
    		// Up switches the intro to manual scrolling and down switches it back to automatic;
    		// the scrolling itself happens in render state 7.
    		if (scrollMode == 0)
    		{
    			if (isKeyHeld(0x01))
    			{
    				scrollMode = 1;
    			}
    		}
    		else
    		{
    			if (isKeyHeld(0x02))
    			{
    				scrollMode = 0;
    			}
    		}
    	}
    }
    
    /**
     * Clears the bits keyPressed set, after recording the code for the cheat sequences. Both the
     * code and its game action are cleared, so releasing key 2 also clears 0x01 even if an up key
     * is still down.
     */
    public void keyReleased(int key)
    {
    	recordKey(key);

		switch (key)
		{
    		case -7:
    			keyState &= ~0x100;
    			
    			break;
    			
    		case -6:
    			keyState &= ~0x80;
    			
    			break;
    			
    		case -5:
    			keyState &= ~0x10;
    			
    			break;
    			
			case KEY_STAR:
				keyState &= ~0x200;
				
				break;
				
    		case KEY_NUM0:
    			keyState &= ~0x40;
    			
    			break;
    			
    		case KEY_NUM2:
    			keyState &= ~0x01;
    			
    			break;
    			
    		case KEY_NUM4:
    			keyState &= ~0x04;
    			
    			break;
    			
    		case KEY_NUM5:
    			keyState &= ~0x10;
    			
    			break;
    			
    		case KEY_NUM6:
    			keyState &= ~0x08;
    			
    			break;
    			
    		case KEY_NUM8:
    			keyState &= ~0x02;
    			
    			break;
    			
    		default:
    			break;
		}
    	
    	try
    	{
	    	switch (getGameAction(key))
			{
	    		case UP:
	    			keyState &= ~0x01;
	    			
	    			break;
	    			
	    		case LEFT:
	    			keyState &= ~0x04;
	    			
	    			break;
	    			
	    		case RIGHT:
	    			keyState &= ~0x08;
	    			
	                break;
	                
	    		case DOWN:
	    			keyState &= ~0x02;
	    			
	    			break;
	    			
	    		default:
	    			break;
			}
    	}
    	catch (Exception e)
    	{
		}
    }
    
    /**
     * Writes at keyBufferPos and wraps at six, so the buffer always holds the last six released
     * codes, with the oldest at keyBufferPos.
     */
    private void recordKey(int key)
    {
    	keyBuffer[keyBufferPos] = key;
    	
    	keyBufferPos++;
    	
    	if (keyBufferPos >= keyBuffer.length)
    	{
    		keyBufferPos = 0;
    	}
    }
    
    // compares the sequence with the last released keys, oldest first
    private boolean matchKeySequence(int seq[])
    {
    	// Example: releasing 9, then 1, 4, 7, 9, 6, 3 leaves keyBufferPos at 1. Reading from there
    	// gives 1 4 7 9 6 3, which matches finishLevelCode.
    	int pos = keyBufferPos;
    	
    	for (int i = 0; i < seq.length; i++)
    	{
    		if (seq[i] != keyBuffer[pos])
    		{
    			return false;
    		}
    		
    		pos++;
    		
    		if (pos >= keyBuffer.length)
    		{
    			pos = 0;
    		}
    	}
    	
    	return true;
    }
    
	/**
	 * Up and down move the cursor and wrap around, so up from the first row goes to the last.
	 * Select keys 0x10 and 0x80 go to handleSelect, and 0x100 acts as back in the level and
	 * options menus or as no in a confirm dialog.
	 */
	public void handleMenuInput(Graphics g)
	{
		if (isKeyHeld(0x01))
		{
			soundPlayer.play(13);
			
			selected--;
			
			if (selected < 0)
			{
				selected = itemCount - 1;
			}
			
			keyState = 0;
		}
		else if (isKeyHeld(0x02))
		{
			soundPlayer.play(13);
			
			selected++;
			
			if (selected >= itemCount)
			{
				selected = 0;
			}
			
			keyState = 0;
		}
		
		if (isKeyHeld(0x10) || isKeyHeld(0x80))
		{
			handleSelect(g);
		}
		
		if (isKeyHeld(0x100) && state == 4 && (menuId == 1 || menuId == 3))
		{
			// back from the level or options menu
			if (menuId == 1)
			{
				// Back leaves the cursor on the main menu row that opened the submenu: Continue is
				// row 1 and Options row 2. setMenu(0) keeps this value.
				selected = 1;
			}
			else
			{
				selected = 2;
			}
			
			setMenu(0);
			
			keyState = 0;
		}
		
		if (isKeyHeld(0x100) && state == 12)
		{
			// "no" on a confirm dialog
			if (pendingAction != 24 && pendingAction != 27 && (pendingAction != 25 || fromMenu))
			{
				// Cleared, or the options menu would read the held key again as back.
				keyState = 0;
				
				// Erasing scores, and exiting when asked from the main menu, return to the menu.
				// Leaving to the main menu and restarting were asked during play, so the else
				// branch returns to it.
				state = 4;
			}
			else
			{
				keyState = 0;
				
				// Asked from the pause menu, whose opening started the timer.
				if (menuId == 2)
				{
					world.resumeTimer();
				}
				
				menuId = -1;
				
				state = 9;
			}
		}
	}
	
	/**
	 * When the canvas comes back during play, resumeTimer is followed by setMenu(2), which pauses
	 * the timer again. Play therefore returns with the pause menu open and the timer stopped.
	 */
	public void showNotify()
	{
		keyState = 0;
		paused = false;
		
		if (state == 9)
		{
			world.resumeTimer();
			setMenu(2);
		}
	}
	
	public void hideNotify()
	{
		paused = true;
		keyState = 0;
		
		// The null check covers hiding before loadAssets step 2 has created the sound player.
		if (soundPlayer != null)
		{		
			soundPlayer.release();
			soundPlayer.stop();
		}
		
		if (state == 9)
		{
			world.pauseTimer();
		}
	}
	
    public void paint(Graphics g)
    {
		render(g);
    }
    
    /**
     * Applies input first and then draws the current state. Several states also move to the next
     * state here, so each step of the loading and intro sequence lasts at least one frame.
     */
    public void render(Graphics g)
    {
    	g.setFont(font);
    	
    	updateInput(g);
    	
    	switch (state)
    	{
    		case 1:
    			g.setColor(0x000000);
    			g.fillRect(0, 0, 176, 220);
    			
    			logoSprite.drawWithFlip(g, 0, (176 - logoSprite.widths[0]) / 2, (220 - logoSprite.heights[0]) / 2, 0);
    			// The logo is drawn once and released. State 2 draws nothing until loading ends,
    			// so the logo stays on screen meanwhile.
    			state = 2;
    			
    			logoSprite = null;
    			
    			break;
    		
    		case 2:
    			if (loadAssets())
    			{
	        		backgroundSprite.drawAt(g, 0, (176 - backgroundSprite.widths[0]) / 2, (220 - backgroundSprite.heights[0]) / 2);
	        		
	        		loadStep = 0;
					state = 3;
				}
    			
    			break;
    			
    		case 3:
    			if (loadGameAssets())
    			{
					showMainMenu();
				}
    			
    			break;
    			
			case 4:
	        	if (menuId == -1)
				{
					break;
				}
	        	        	
	        	drawMenu(g, false);
	        	
	        	// Cheat sequences are checked only while the main menu is drawn. Finish-level and
	        	// no-damage stay on once matched, while the unlock is set again on each match and
	        	// only stored by a later saveSettings.
	        	if (!finishLevelCheat)
	        	{
	        		finishLevelCheat = matchKeySequence(finishLevelCode);
	        	}
	        	
	        	if (!noDamageCheat)
	        	{
	        		noDamageCheat = matchKeySequence(noDamageCode);
	        	}
	        	
	        	if (matchKeySequence(unlockLevelsCode))
	        	{
	        		maxLevelNormal = 5;
	        		maxLevelExpert = 5;
	        	}
	        	
	        	break;
	        	
    		case 5:
    		case 6:
    			int space = drawFrame(g);
    			
    			int step = roundToRow(space);

    			boolean up = false;
    			boolean down = false;    			
    			
    			// The icons show which way the text can still scroll, using the same row step as
    			// updateInput.
    			if (scrollY > 0)
    			{
    				up = true;
    			}
    			
    			if (scrollY + step < lineCount * 12)
    			{
    				down = true;
    			}
    			
    			if (up || down)
    			{
    				drawFrameWithPanels(g, up, down);
    			}
    			
    			if (state == 5)
    			{
    				// about
    				drawScrollingText(g, 59, scrollY, step, 67, true);
    				
    				g.setClip(0, 0, 176, 220);
    				drawTitleBar(g, 28);
    			}
    			else
    			{
    				// help
    				drawScrollingText(g, 60, scrollY, step, 67, true);
    				
    				g.setClip(0, 0, 176, 220);
    				drawTitleBar(g, 29);
    			}
    			
    			drawScrollArrows(g, false, true);
    			
    			break;
    			
    		case 7:
    			// level intro text
    			g.setClip(0, 0, 176, 220);
    			
    			// Auto mode adds 1 pixel per frame, or 3 with down held; manual mode moves up 2
    			// pixels per held frame but not past -176. The intro ends when the text has
    			// scrolled past its height or a select key is held.
    			if (scrollY < listHeight && !isKeyHeld(0x80) && !isKeyHeld(0x10))
    			{
    				if (scrollMode == 0)
    				{
    					if (isKeyHeld(0x02))
    					{
    						scrollY += 2;
    					}
    					
    					scrollY++;
    				}
    				else
    				{
    					if (isKeyHeld(0x01))
    					{
	    					scrollY -= 2;
	    					
	    					if (scrollY < -176)
	    					{
	    						scrollY = -176;
	    					}
    					}
    				}

    				space = drawFrameWithPanels(g, true, true);
    				
					animFrame++;
					
					drawScrollingText(g, levelIndex, scrollY, space, 67, true);
		    		
		    		drawScrollArrows(g, true, false);
    			}
    			else
    			{
    				// The loading label is drawn in the middle of the free area before state 8, so
    				// it is on screen while loadLevel runs on the next frame.
    				int y = 67 + drawFrame(g) / 2 - 6;
    				state = 8;
    				
					drawAlignedText(g, getString(6), 0, y, 0);
					
					keyState = 0;
					actionPressed = false;
    			}
    			
    			break;
    			
    		case 8:
    			loadLevel(levelIndex);
    			
    			break;
    			
			case 9:
				// 0x80 opens the pause menu, and 0x100 asks whether to leave to the main menu;
				// either way the frame ends before the world is drawn.
				if (isKeyHeld(0x80))
				{
					soundPlayer.play(12);
					setMenu(2);
					
					break;
				}
				
				if (isKeyHeld(0x100))
				{
					keyState = 0;
					soundPlayer.play(12);
					
					// Setting a menu makes updateInput pass keys to handleMenuInput, which answers
					// the state 12 question. Menu 0 does not pause the timer, unlike the pause
					// menu.
					setMenu(0);
				
					pendingAction = 24;
					keyState = 0;
					
					markAction(pendingAction);
					
					fromMenu = false;
					state = 12;
					
					break;
				}
				
				if (menuId != -1)
				{
					drawMenu(g, true);
					
					break;
				}
			
				if (!drawn)
				{
					world.updateEntities(g);
				}
				
				// paint world within limited clip
				final int WORLD_HEIGHT = 162;
				
				// The world is drawn 40 pixels down in a 162-pixel band. The translate is undone
				// before the HUD, so the timer and HUD use screen coordinates.
				g.translate(0, 40);
				g.setClip(0, 0, 176, WORLD_HEIGHT);
				
				world.paintWorld(g);
				
				// paint hud
				g.translate(0, -40);
				g.setClip(0, 0, 176, 220);
				
				drawTimer(g);
				world.paintHud(g);				
				world.paintSwitchMessage(g);
				
				drawn = false;
				
				// With the finish cheat on, star ends the level with the normal scoring.
				if (finishLevelCheat && isKeyHeld(0x200))
				{
					finishLevel(g);
				}
				
				break;
				
			case 10:
				drawResults(g);
				
				break;
				
			case 11:
				drawFrame(g);
				
				drawScrollingText(g, 23, 0, 64, 94, false);
				
				drawScrollArrows(g, true, false);
				
				break;
				
			case 12:
				// The question is centred in the free area: with 4 lines and 120 pixels it starts
				// at 67 + 60 - 24 = 103. Yes is drawn on the left and No on the right of the
				// bottom row.
				int lines = getLineCount(pendingAction, true);
				
    			space = drawFrame(g);
	    			
				int bottomY = 67 + space - 12; 
				int start = 67 + space / 2 - lines * 12 / 2;
				
				drawScrollingText(g, pendingAction, 0, space, start, true);
				
				g.setClip(0, 0, 176, 220);
				
				drawAlignedText(g, getString(21), 14, bottomY, 1);
				drawAlignedText(g, getString(22), -14, bottomY, 2);
				
				break;
				
			case 13:
				drawResults(g);
				
				// State 13 draws the results once and saves if finishLevel changed anything, then
				// hands over to state 10, which waits for 0x80.
				if (newRecord)
				{
					saveSettings();
					newRecord = false;
				}
				
				state = 10;
				
				break;
				
			case 14:
				if (buildLevelImages())
				{
					// The level is built only after all images exist; memory is collected and keys
					// are cleared before play starts.
					world.loadLevel(levelIndex);
					System.gc();
					
					keyState = 0;
					state = 9;
				}
				
				break;
				
			default:
				break;
    	}
    }
    
    /**
     * Rounds down to a multiple of 12, so 125 becomes 120.
     */
    private int roundToRow(int space)
    {
    	return space / 12 * 12;
    }
    
	/**
	 * Scores the level: 8000, minus 500 per respawn, minus 100 per second over timeLimits (or plus
	 * 100 per second under it), never below 500. Level 0 (limit 77) in 100 seconds with 2 respawns
	 * gives 8000 - (1000 + 2300) = 4700. A higher score becomes the level best, and the next level
	 * is unlocked for the current difficulty; either change sets newRecord so that state 13 saves.
	 */
	public static void finishLevel(Graphics g)
	{
		newRecord = false;
		
		elapsedSeconds = (System.currentTimeMillis() - world.player.restartTime - world.pausedTime) / 1000L;
		
		score = 8000L - (world.player.restartCount * 500 + (elapsedSeconds - timeLimits[levelIndex]) * 100L);
		
		if (score < 500)
		{
			score = 500;
		}
		
		if (score > bestScores[levelIndex])
		{
			bestScores[levelIndex] = (int) score;
			newRecord = true;
		}
		
		// Level 5 has no successor, so the unlock index is capped at 5.
		int mostAdvanced = levelIndex + 1;
		
		if (mostAdvanced > 5)
		{
			mostAdvanced = 5;
		}
		
		if (difficulty == 0)
		{
			if (mostAdvanced > maxLevelNormal)
			{
				maxLevelNormal = mostAdvanced;
				newRecord = true;
			}
		}
		else
		{
			if (mostAdvanced > maxLevelExpert)
			{
				maxLevelExpert = mostAdvanced;
				newRecord = true;
			}
		}
		
		keyState = 0;
		soundPlayer.play(0);
		
		drawResults(g);
		
		state = 13;
	}
	
	/**
	 * Loop of the game thread. Each pass repaints, waits for the paint with serviceRepaints, then
	 * sleeps for the rest of 66 ms: a frame that took 20 ms sleeps 46. Level building in state 14
	 * skips the sleep, and when state becomes 0 the MIDlet is destroyed.
	 */
	public void run()
	{
		// main loop, one frame every 66 ms at most
		
		while (state != 0)
		{
			if (paused)
			{
				Thread.yield();
			}
			else
			{
				long startTime = System.currentTimeMillis();
	
				Thread.yield();
	
				repaint();
				serviceRepaints();
				
				int sleepTime = 66;
				long elapsed = System.currentTimeMillis() - startTime;
	
				if (elapsed < sleepTime && state != 14)
				{
					try
					{
						Thread.sleep(sleepTime - elapsed);
					}
					catch (InterruptedException e)
					{
					}
				}
				
				frameCount++;
			}
		}
		
		CMIDlet.instance.destroyApp(false);
		CMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Selects the string row and sizes the width and wrap caches to match it. Every other row is
	 * then set to null, so a later call with a different index would find that row null.
	 */
	public static void setLanguage(int lang)
	{
		strings = languages[lang];
		
		stringWidths = new int[strings.length];
		wrappedLines = new String[strings.length][];
		
		for (int i = 0; i < languages.length; i++)
		{
			if (i != lang)
			{
				languages[i] = null;
			}
		}
	}
	
	// index of the character in the bitmap font, or -1
	public static int charIndex(char ch)
	{
		// Upper and lower case share glyphs 0 to 25 ('c' and 'C' are both 2), digits use 26 to 35
		// ('7' is 33), and extraChars continues from 36. Characters with no glyph return -1, and
		// the text drawers skip them.
		if (ch >= 'a' && ch <= 'z')
		{
			return ch - 'a';
		}
		
		if (ch >= 'A' && ch <= 'Z')
		{
			return ch - 'A';
		}
		
		if (ch >= '0' && ch <= '9')
		{
			return ch - '0' + 26;
		}
		
		for (int i = 0; i < extraChars.length(); i++)
		{
			if (extraChars.charAt(i) == ch)
			{
				return i + 36;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null for an id that getLineCount has already wrapped.
	 */
	public static String getString(int idx)
	{
		return strings[idx];
	}
	
	public static void markAction(int action)
	{
	}
	
	/**
	 * Wraps a string to 162 pixels on first use, caches the lines, then clears strings[idx]. From
	 * then on the text is only reachable through wrappedLines, so such an id must not go to
	 * getString or the label drawers.
	 */
	public static int getLineCount(int idx, boolean text)
	{
		if (wrappedLines[idx] == null)
		{
			wrappedLines[idx] = wrapText(getString(idx), 162, text);
			strings[idx] = null;
		}
		
		return wrappedLines[idx].length;
	}
	
	public static int drawScrollingText(Graphics g, int stringId, int offset, int space, int y, boolean text)
	{
		lineCount = getLineCount(stringId, text);
		
		int padding;
		
		// Bitmap text uses the fixed 12-pixel row; system font text uses the font height and is
		// drawn centred on x 88 in a fixed yellow.
		if (text)
		{
			padding = 12;
		}
		else
		{
			padding = font.getHeight();
		}
		
		int ret = 0;
		
		listHeight = lineCount * padding;
		
		if (offset <= 0)
		{
			ret = -1;
		}
		else if (offset + space >= listHeight)
		{
			ret = 1;
		}
		
		// Rounded up, so a partly visible last line is drawn too.
		int maxLines = (space + padding - 1) / padding;
		
		int startLine = offset / padding;
		
		if (startLine < 0)
		{
			startLine = 0;
		}
		
		int endLine = startLine + maxLines;
		
		if (endLine >= lineCount)
		{
			endLine = lineCount;
		}
		
		for (int i = startLine; i < endLine; i++)
		{
			g.setClip(0, y, 176, space);
			
			String str = wrappedLines[stringId][i];
			
			if (str.length() != 0)
			{
				if (text)
				{
					drawAlignedText(g, str, 0, y + i * padding - offset, 0);
				}
				else
				{
					g.setColor(0xF7DA3B);
					g.drawString(str, 88, y + i * padding - offset, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		
		return ret;
	}
	
	// alignment: 0 centered, 1 left, 2 right
	public static void drawAlignedText(Graphics g, String text, int offset, int y, int alignment)
	{
		// The offset is added after alignment, so right-aligned text with offset -16 ends 16
		// pixels from the right edge. The +12 on y matches drawCenteredLabel, so both put a row at
		// the same height for the same y.
		int width = measureText(text, true);
		
		int alignX = 0;
		
		if (alignment == 0)
		{
			alignX = (176 - width) / 2;
		}
		else if (alignment == 2)
		{
			alignX = 176 - width;
		}
		
		drawBitmapText(g, text, alignX + offset, y + 12, 0);
	}
	
	/**
	 * Cached width; an empty string measures 0 and is measured again on every call.
	 */
	public static int getStringWidth(int stringId)
	{
		if (stringWidths[stringId] == 0)
		{
			stringWidths[stringId] = measureText(getString(stringId), true);
		}
		
		return stringWidths[stringId];
	}

	public static int measureText(String text)
	{
		return measureText(text, true);
	}
	
	public static int measureText(String text, boolean bitmap)
	{
		// Bitmap widths: each space or no-break space counts 5 pixels, each known glyph its sprite
		// width, and characters without a glyph count nothing, matching how drawBitmapText
		// advances x.
		if (!bitmap)
		{
			return font.stringWidth(text);
		}
		
		int width = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			int ch = text.charAt(i);
			
			if (ch == ' ' || ch == '\u00A0')
			{
				width += 5;
			}
			else
			{
				int index = charIndex((char) ch);
				
				if (index != -1)
				{
					width += fontSprite.widths[index];
				}
			}
		}
		
		return width;
	}
	
	/**
	 * Draws glyph by glyph and advances x exactly as measureText counts, so measured widths line
	 * up with what is drawn.
	 */
	public static void drawBitmapText(Graphics g, String text, int x, int y, int unused)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int ch = text.charAt(i);
			
			if (ch == ' ' || ch == '\u00A0')
			{
				x += 5;
			}
			else
			{
				int index = charIndex((char) ch);
				
				if (index != -1)
				{
					fontSprite.drawWithFlip(g, index, x, y, 0);
					x += fontSprite.widths[index];
				}
			}
		}
	}
	
	public static int drawCenteredLabel(Graphics g, int stringId, int offset, int y)
	{
		int width = getStringWidth(stringId);
		
		String text = getString(stringId);
		
		int x = (176 - width) / 2;
		
		drawBitmapText(g, text, x + offset, y + 12, 0);
		
		// Returns the left edge used; drawMenu uses it to place its cursor.
		return x + offset;
	}
	
	/**
	 * Splits text into lines narrower than maxWidth, breaking after a newline, space or
	 * punctuation mark. A space is appended first so the last word ends in a stop character, and
	 * the loops end when only that space is left. Each line is trimmed, so line-end newlines and
	 * spaces are dropped, and two newlines in a row give an empty line.
	 */
	public static String[] wrapText(String text, int maxWidth, boolean bitmap)
	{
		text = text + ' ';
		
		Vector pieces = new Vector(32, 32);
				
		String stopChars = "\n ,.!?;:";
		String maxString = "";
		
		int count = stopChars.length();
		int textLen = text.length();
		
		int textOffset = 0;
		
		while (true)
		{
			int lineWidth = 0;
			
			String line = "";

			while (true)
			{
				boolean ok = false;
				
				// take the text up to the first stop character, in list order, that still fits
				for (int i = 0; i < count; i++)
				{
					// Stops are tried in the order of stopChars, not by distance, so a newline
					// wins whenever all the text up to it fits; after that the nearest space is
					// tried.
					int test = text.indexOf(stopChars.charAt(i), textOffset);
					
					if (test != -1)
					{
						if (test < textLen)
						{
							// The cut goes after the stop character and after any dots that follow
							// it, so "..." stays with its word.
							test++;
							
							for (; test < textLen; test++)
							{
								if (text.charAt(test) != '.')
								{
									break;
								}
							}
						}
						
						int chunkWidth = measureText(text.substring(textOffset, test), bitmap);
						
						// The test is strictly less than maxWidth, so a chunk exactly 162 pixels
						// wide does not join the line.
						if (lineWidth + chunkWidth < maxWidth)
						{
							line += text.substring(textOffset, test);
							lineWidth += chunkWidth;
							ok = true;
							textOffset = test;
							
							break;
						}
					}
				}
				
				// nothing fits on an empty line: cut the word at the line width
				if (!ok && lineWidth == 0 && textOffset < textLen - 1)
				{
					// Grows the piece one character at a time until it reaches maxWidth, then
					// backs off one, so the cut piece stays narrower than the width.
					int len = textOffset + 1;
					
					while (measureText(text.substring(textOffset, len), bitmap) < maxWidth)
					{
						len++;
					}
					
					len--;
					line += text.substring(textOffset, len);
					textOffset = len;
				}
				
				// A line ends when nothing more fits, the text is used up, or a newline was just
				// taken.
				if (!ok || textOffset == textLen - 1 || line.endsWith("\n"))
				{
					break;
				}
			}
			
			// Trimming removes the newline or space that ended the chunk, so only visible text is
			// stored.
			pieces.addElement(line.trim());
			
			if (textOffset >= textLen - 1)
			{
				break;
			}
		}
		
		String[] ret = new String[pieces.size()];
		pieces.copyInto(ret);

		return ret;
	}
    
	/**
	 * Opens a file at the root of the JAR through Class.getResourceAsStream; a missing file leaves
	 * resourceStream null.
	 */
	public static void openResource(String res)
	{
		resourceStream = "a".getClass().getResourceAsStream("/" + res);
	}
	
	public static void closeResource()
	{
		try
		{
			// Errors on close, including a null stream, are ignored, and the field is cleared
			// either way.
			resourceStream.close();
		}
		catch (Exception e)
		{
		}
		
		resourceStream = null;
	}
	
	public static short readShort()
	{
		try
		{
			// Little-endian: bytes 0x34 then 0x12 give 0x1234. Any exception returns 0.
			return (short) ((resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public static byte readByte()
	{
		try
		{
			return (byte) (resourceStream.read() & 0xff);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static void readBytes(byte[] buf, int offset, int len)
	{
		try
		{
			resourceStream.read(buf, offset, len);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Four bytes, least significant first, so 01 00 00 00 reads as 1. An exception leaves the
	 * result 0.
	 */
	public static int readInt()
	{
		int ret = 0;
		
		try
		{
			int a = resourceStream.read() & 0xff;
			int b = resourceStream.read() & 0xff;
			int c = resourceStream.read() & 0xff;
			
			// read in little-endian format
			ret = ((resourceStream.read() & 0xff) << 24) | (c << 16) | (b << 8) | a;
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}
	
	/**
	 * Only a byte equal to 1 counts as true.
	 */
	public static boolean readBoolean()
	{
		return readByte() == 1;
	}
	
	/**
	 * Reads the first record of the store that saveSettings writes, with the same layout. If the
	 * store is new or empty, the defaults from the field initialisers stay. A short or unreadable
	 * record stops at the failing field, and the fields read before it keep their new values.
	 */
	public static void loadSettings()
	{
		try
		{
			RecordStore rs;
			
			rs = RecordStore.openRecordStore("lotr-conf", true);
	
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			
			if (re.hasNextElement())
			{
				int id = re.nextRecordId();
	
				try
				{
					byte[] record = rs.getRecord(id);
					
					maxLevelNormal = record[0];
					maxLevelExpert = record[1];
					soundOn = record[2] == 1;
					vibrationOn = record[3] == 1;
					difficulty = record[4];
					
					for (int i = 0; i < bestScores.length; i++)
					{
						// Example: bytes 0x5C then 0x12 give 0x125C, which is 4700.
						bestScores[i] = ((record[5 + i * 2 + 1] & 0xFF) << 8)
									 + (record[5 + i * 2 + 0] & 0xFF);
					}
					
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
			
			rs.closeRecordStore();
		}
		catch (Exception e)
		{			
		}
	}
	
	/**
	 * Deletes and recreates the store so it only ever holds this one record. It then writes 17
	 * bytes: unlocked normal and expert levels, sound, vibration and difficulty, then each best
	 * score low byte first. Any failure is ignored, and the in-memory values are unaffected.
	 */
	public static void saveSettings()
	{
		try
		{
			RecordStore.deleteRecordStore("lotr-conf");
		}
		catch (Exception e)
		{
		}
		
		RecordStore rs;
		
		try
		{
			rs = RecordStore.openRecordStore("lotr-conf", true);
			
			// Five setting bytes plus two per score; loadSettings reads the same offsets.
			byte[] record = new byte[5 + bestScores.length * 2];
			
			record[0] = (byte) maxLevelNormal;
			record[1] = (byte) maxLevelExpert;
			record[2] = soundOn ? (byte) 1 : 0;
			record[3] = vibrationOn ? (byte) 1 : 0;
			record[4] = (byte) difficulty;
			
			for (int i = 0; i < bestScores.length; i++)
			{
				record[5 + i * 2 + 0] = (byte) (bestScores[i] & 0xFF);
				record[5 + i * 2 + 1] = (byte) (bestScores[i] >> 8);
			}
			
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
