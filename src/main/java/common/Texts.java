/*
 * Every translated string the game shows, one row per language in the order English, Spanish,
 * German and French. GameUtils.getText picks the row with GameUtils.language and the entry with a
 * text id, so each id must mean the same text at the same position in every row. The first two
 * entries of each row are long help texts that use "\n" for line breaks, which wrapText honours;
 * the rest are short menu, prompt and score labels.
 */
package common;

/**
 * Holds only the constant table; an interface field is implicitly public, static and final.
 */
public interface Texts
{
	public final static String[][] translations = {{
	
		"Use the direction keys or numbers 2 and 8 to navigate the menus. " +
		"Select an option by using the action button, the left soft key or 5. " +
		"Press the right soft key to exit the game.\n" +
		"\n" +
		"Gameplay Modes:\n" +
		"\n" +
		"Normal:\n" +
		"Use the cursor to click on a group of two or more same colored pieces to clear them.\n" +
		"Your goal is to clear as many pieces as possible.\n" +
		"\n" +
		"Infinite Mode:\n" +
		"Clear as many squares as indicated in the allotted time. Doing so will give you extra time. " +
		"Cleared pieces will be replaced by new ones.\n" +
		"\n" +
		"Challenge:\n" +
		"Clear ten levels without leaving even one piece on screen.",
	
		"Controls:\n" +
		"Use the directional keys or the number keys 2, 6, 8 and 4 to move the cursor and use the action button or 5 to click.\n" +
		"\n" +
		"Menus:\n" +
		"Press the right soft key to enter the Pause menu. Use the direction keys or numbers 2 and 8 to navigate the menus. " +
		"Select an option by using the action button, the left soft key or 5.\n" +
		"\n" +
		"Blinking pieces:\n" +
		"They cycle through each color one at a time. Use them wisely.\n" +
		"\n" +
		"Combo Time:\n" +
		"Clear groups of three or more pieces in succession to enter Combo Time and multiply your score!\n" +
		"\n" +
		"Unbreakable pieces:\n" +
		"They appear in Infinite and Challenge Mode. Use bombs to destroy them.\n" +
		"\n" +
		"Color Mixer:\n" +
		"Chain two or more different color sets with the Mixer for even more points.",
		
		"Normal mode", "Infinite mode", "Challenge mode", "New game", "Prepare for", "the next", "challenge.",
		"GAME OVER!", "Ok", "Back", "Help", "Please wait...", "Yes", "No", "Continue Game", "Try again?", "LEVEL",
		"TRY HARDER!", "PRETTY GOOD!", "ALRIGHT!", "EXCELLENT!", "Pause", "Skip", "WELL DONE!", "SCORE", "LEFT",
		"TOTAL: ", "Play", "Settings", "Exit", "OK", "Next", "Paused", "Restart level", "Exit to menu", "OK",
		"Sound", "Set Sound On", "Set Sound Off", "Language", "Espa\u00f1ol", "English", "Deutsch", "Fran\u00e7ais",
		"Are you sure?", "Yes, quit", "No, don't quit", "Highscores", "", "Enter your name", "About", "Sound On",
		"Sound Off", "COMBO MODE!", "", " in ", "LEVEL", "SCORE", "NAME"

	},{
	
		"Utiliza los botones de direcci\u00f3n o los n\u00fameros 2 y 8 para navegar los men\u00fas. " +
		"Selecciona una opci\u00f3n presionando el bot\u00f3n de acci\u00f3n, el bot\u00f3n de selecci\u00f3n izquierdo o 5. " +
		"Presiona la tecla de selecci\u00f3n derecha para salir del juego.\n" +
		"\n" +
		"Modos de Juego:\n" +
		"Normal:\n" +
		"Haz click con el cursor en un grupo de 2 o m\u00e1s fichas del mismo color para eliminarlas.\n" +
		"Elimina la mayor cantidad posible de fichas.\n" +
		"\n" +
		"Modo Infinito:\n" +
		"Elimina el n\u00famero indicado de fichas en el tiempo dado, y as\u00ed ganar m\u00e1s tiempo. " +
		"Las fichas eliminadas ser\u00e1n reemplazadas por nuevas.\n" +
		"\n" +
		"Desaf\u00edo:\n" +
		"Elimina todas y cada una de las fichas en diez niveles seguidos.",
		
		"Controles:\n" +
		"Utiliza los botones de direcci\u00f3n o los n\u00fameros 2, 6, 8 y 4 para mover el cursor y el bot\u00f3n de acci\u00f3n o 5 para hacer click.\n" +
		"Men\u00fas:\n" +
		"Presiona el bot\u00f3n de selecci\u00f3n derecho para entrar al men\u00fa de pausa. Utiliza los botones de direcci\u00f3n o los n\u00fameros 2 y 8 para navegar los men\u00fas " +
		"y el bot\u00f3n de acci\u00f3n, el bot\u00f3n de selecci\u00f3n izquierdo o 5 para seleccionar una opci\u00f3n.\n" +
		"Fichas cambiantes:\n" +
		"Pasan por todos los colores uno a la vez. \u00dasalas sabiamente.\n" +
		"\n" +
		"Modo Combo\n" +
		"Elimina grupos de tres o m\u00e1s fichas en sucesi\u00f3n para activar el Modo Combo y multiplicar tu puntuaci\u00f3n!\n" +
		"\n" +
		"Irrompibles:\n" +
		"Aparecen en el Modo Infinito y Desaf\u00edo. Utiliza las bombas para destruirlas.\n" +
		"\n" +
		"Mezcladora:\n" +
		"Une dos o m\u00e1s grupos de colores distintos con esta pieza para hacer m\u00e1s puntos.",
		
		"Modo normal", "Modo Infinito", "Modo Desaf\u00edo", "Juego nuevo", "Prep\u00e1rate para",
		"el pr\u00f3ximo", "desaf\u00edo.", "\u00a1PERDISTE!", "Ok", "Volver", "Ayuda", "Espere, por favor", "Si",
		"No", "Continuar juego", "Intenta otra vez", "NIVEL", "\u00a1ESFUERZATE!", "\u00a1MUY BIEN!",
		"\u00a1BUENISIMO!", "\u00a1EXCELENTE!", "Pausa", "Saltear", "BIEN HECHO!", "PUNTOS", "FALTAN", "TOTAL: ",
		"Jugar", "Configuraci\u00f3n", "Salir", "OK", "Pr\u00f3ximo", "Pausa", "Reiniciar nivel",
		"Salir al men\u00fa", "OK", "Sonido", "Activar sonido", "Desactivar sonido", "Idioma", "Espa\u00f1ol",
		"English", "Deutsch", "Fran\u00e7ais", "\u00bfEst\u00e1s seguro?", "Si, salir", "No, quedarse",
		"Puntuaciones", "", "Ingresa tu nombre", "Acerca de", "Sonido: Si", "Sonido: No", "\u00a1MODO COMBO!", "",
		" en ", "NIV.", "PTS.", "NOM"

	},{
	
		"Richtungstasten oder 2 und 8 zum Bl\u00e4ttern durch die Men\u00fcs verwenden. " +
		"Aktionstaste, linke Anzeigetaste oder 5 zur Optionsauswahl. Rechte Anzeigetaste zum Verlassen des Spiels.\n" +
		"\n" +
		"Spielmodi:\n" +
		"\n" +
		"Normal:\n" +
		"Cursor auf mind. 2 Bausteine gleicher Farbe f\u00fchren und zum Entfernen klicken.\n" +
		"Ziel ist das Entfernen so vieler Bausteine wie m\u00f6glich.\n" +
		"\n" +
		"Unendlichmodus:\n" +
		"Die Quadrate in angegebener Zeit entfernen. Das bringt Extrazeit. " +
		"Entfernte Bausteine werden gegen neue ersetzt.\n" +
		"\n" +
		"Herausforderung:\n" +
		"Zehn Level entfernen ohne Bausteine zur\u00fcckzulassen.",
		
		"Steuerung:\n" +
		"Richtungstasten oder 2, 6, 8 und 4 zur Cursorbewegung und Aktionstaste oder 5 zum Klicken.\n" +
		"\n" +
		"Men\u00fcs:\n" +
		"Rechte Anzeigetaste zum Aufrufen des Men\u00fcs Pause. Richtungstasten oder 2 und 8 zum Bl\u00e4ttern durch die Men\u00fcs verwenden. " +
		"Aktionstaste, linke Anzeigetaste oder 5 zur Optionsauswahl.\n" +
		"\n" +
		"Blinkende Bausteine:\n" +
		"Durchlaufen nacheinander jede Farbe. Klug verwenden.\n" +
		"\n" +
		"Combo-Zeit:\n" +
		"Gruppen mit 3 oder mehr Bausteinen entfernen, um in Combo-Zeit zu gelangen und Pkt. multiplizieren!\n" +
		"\n" +
		"Nicht entfernbar Steine:\n" +
		"Erscheinen im Modus Unendlich und Herausforderung. Bomben zur Entfernung verw.\n" +
		"\n" +
		"Farbmixer:\n" +
		"2 oder mehr Farbeinst. verketten und mit Mixer noch mehr Extrapunkte erhalten.",
		
		"Normaler Modus", "Endlos Modus", "Modus Herausford.", "Neues spiel", "Bereite dich",
		"auf die n\u00e4chste", "Herausford. vor.", "GAME OVER!", "Ok", "Zur\u00fcck", "Hilfe", "Bitte warten..",
		"Ja", "Nein", "Fortsetzen", "Noch einmal", "SZENE", "STRENG DICH AN", "NICHT SCHLECHT!", "OK!",
		"HERVORRAGEND!", "Pausen", "Weiter", "GUT GEMACHT!", "PUNKTE", "LINKS", "TOTAL: ", "Spiel", "Einstellungen",
		"Ende", "OK", "Weiter", "Pause", "Level Neustart", "Zum Men\u00fc", "OK", "Ton ist aus", "Ton einschalten",
		"Ton aus lassen", "Sprache", "Espa\u00f1ol", "English", "Deutsch", "Fran\u00e7ais", "Sind Sie sicher?",
		"Ja, beenden", "Nein!", "Punkte", "", "Dein Name?", "Info", "Ton ein", "Ton aus", "COMBO-Modus!", "",
		" in ", "LEVEL", "PUNKT", "NAME"

	},{
	
		"Utilise les touches fl\u00e9ch\u00e9es ou chiffres 2/8 pour naviguer dans les menus. " +
		"Choisis une option avec la touche action, la touche gauche ou 5. " +
		"Appuie sur la touche droite pour quitter le jeu.\n" +
		"\n" +
		"Modes de jeu :\n" +
		"\n" +
		"Normal :\n" +
		"utilise le curseur pour cliquer sur un groupe de 2 (ou plus) pi\u00e8ces de m\u00eame couleur pour les effacer.\n" +
		"Tu dois effacer autant de pi\u00e8ces que possible.\n" +
		"\n" +
		"Mode Infini :\n" +
		"efface autant de carr\u00e9s que possible dans le temps imparti. Tu obtiendras alors du temps extra. " +
		"Les pi\u00e8ces effac\u00e9es seront remplac\u00e9es.\n" +
		"\n" +
		"D\u00e9fi :\n" +
		"effacer dix niveaux sans laisser une seule pi\u00e8ce \u00e0 l'\u00e9cran.",
		
		"Commandes :\n" +
		"utilise les touches fl\u00e9ch\u00e9es ou 2, 6, 8 et 4 pour d\u00e9placer le curseur et la touche action ou 5 pour cliquer.\n" +
		"\n" +
		"Menus :\n" +
		"appuie sur la touche droite pour entrer dans le menu Pause. " +
		"Utilise les touches fl\u00e9ch\u00e9es ou chiffres 2/8 pour naviguer dans les menus. " +
		"Choisis une option avec le bouton action, la touche gauche ou 5.\n" +
		"\n" +
		"Pi\u00e8ces clignotantes :\n" +
		"elles changent de couleur (une seule \u00e0 la fois). Utilise-les avec parcimonie.\n" +
		"\n" +
		"Temps mixte :\n" +
		"efface des groupes d'au moins trois pi\u00e8ces \u00e0 la suite pour passer en Temps mixte " +
		"et augmenter ton score !\n" +
		"\n" +
		"Pi\u00e8ces incassables :\n" +
		"Apparaissent en modes Infini et D\u00e9fi. Utilise les bombes pour les d\u00e9truire.\n" +
		"\n" +
		"M\u00e9langeur couleur :\n" +
		"encha\u00eene au moins deux jeux de couleur diff\u00e9rente avec le m\u00e9langeur pour plus de points.",
		
		"Mode normal", "Mode infini", "Mode D\u00e9fi", "Nouvelle partie", "Pr\u00eat pour", "le prochain",
		"d\u00e9fi.", "JEU TERMIN\u00c9!", "Ok", "Retour", "Aide", "Attendez S.U.P", "Oui", "Non", "Continuer Jeu",
		"Jouer \u00e0 nouveau", "NIVEAU", "TU PEUT MIEUX!", "PAS MAL!", "SUPER!", "EXCELLENT!", "Pause", "Passer",
		"BIEN JOU\u00c9 !", "POINTS", "GAUCHE", "TOTAL: ", "Jouer", "Configuration", "Sortie", "OK", "Suivant",
		"Pause", "Recomm. niveau", "Retour au menu", "OK", "Son d\u00e9sactiv\u00e9", "Son activ\u00e9",
		"Garder le son off", "Langue", "Espa\u00f1ol", "English", "Deutsch", "Fran\u00e7ais", "Es-tu s\u00fbr?",
		"Oui, sortir", "Non, rester", "Highscores", "", "Saisir votre nom", "A propos", "Son activ\u00e9",
		"Son d\u00e9sactiv\u00e9", "MODE COMBI!", "", " en ", "NIVEAU", "SCORE", "NOM"

	}};


}
