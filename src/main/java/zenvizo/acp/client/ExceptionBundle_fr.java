/*
 * Gives French texts for the same error codes as the base bundle. ResourceBundle picks it for
 * French locales from the "_fr" suffix, and any key missing here is looked up in the parent
 * ExceptionBundle.
 */
package zenvizo.acp.client;

import java.io.Serializable;
import java.util.ListResourceBundle;

final public class ExceptionBundle_fr extends ListResourceBundle implements Serializable{

	/**
	 * Returns the static table directly, like the base bundle, so both resolve keys the same way.
	 */
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Keeps the base bundle's key set, so a code resolves to a French text where one is given
	 * here; code -301 holds English text in this table too.
	 */
	static final Object[][] contents = {
		{"-256","Dépassement de la taille max. d'une donnée."},
		{"-257", "Erreur de conversion:format de donnée invalide."},
		{"-300", "Type de message incompatible, utilisez reset()."},
		{"-301", "Bad session for this AplkMess instance."},
		{"-350", "Le nom du service est obligatoire."},
		{"-351", "L'état du service est incompatible, vérifiez avec state()."},
		{"-352", "Impossible d'envoyer un message non-formaté, utilisez d'abord put()."},
		{"-353", "L'état du service est incompatible, des donés, un statut ou une erreur sont attendus."},
		{"-354", "L'état du service est incompatible, une réponse de confirmation est attendue."},
		{"-355", "Le sevice est fini, plus de communication possible."},
		{"-356", "Mauvaise session (null)."},
		{"-357", "Session déjà utilisée."},
		{"-10", "Dépassement du nombre d'utilisateurs permis."},
		{"-51", "Service invalide."},
		{"-53", "Erreur d'habilitation."},
		{"-54", "Errur de routage inter-Apilink."},
		{"-56", "Dépassement du nombre d'utilisateurs permis."},
		{"-401", "L'identité de l'utilisateur est obligatoire."},
		{"-402", "Le protocôle Apilink V1 n'est pas supporté."},
		{"-403", "Le serveur n'est pas un serveur Apilink."},
		{"-500", "Erreur généré par le service."},
		{"-8", "Erreur d'identification."},
		{"-9", "Acces refusé pour le client Java."}
	};
}
