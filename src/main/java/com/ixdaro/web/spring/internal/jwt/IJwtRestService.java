package com.ixdaro.web.spring.internal.jwt;

import com.ixdaro.tech.core.api.exceptions.service.UnauthorizedAccessException;
import com.ixdaro.web.spring.internal.config.JwtRestServiceController;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Interface for JWT related API.
 */
@RequestMapping(IJwtRestService.REST_API_URL_PREFIX)
@Tag(name = "JWT API", description = "JSON Web Token (JWT) endpoint.")
public interface IJwtRestService {

	/** Version. */
	String VERSION = "3";

	/** Namespace */
	String NAMESPACE = "ixdaro/jwt";

	/**
	 * Root path for JWT endpoint.
	 */
	String REST_API_URL_PREFIX = "/" + NAMESPACE + "/rest/v" + VERSION;

	/**
	 * Gets a token corresponding to the current user.
	 *
	 * @return a JWT corresponding to the current user.
	 * @throws UnauthorizedAccessException when the user is not authenticated properly.
	 */
	@Operation(
		summary = "Get JWT token",
		description = """
			Retrieves a JSON Web Token (JWT) for the currently authenticated user.
			
			If the user is already authenticated via JWT, the existing token is returned
			(to prevent token duration extension attacks). Otherwise, a new token is generated.
			
			The returned token can be used for subsequent API requests by including it
			in the Authorization header as: `Authorization: Bearer <token>`
			""",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "JWT token successfully retrieved or generated",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON_VALUE,
					schema = @Schema(implementation = JwtRestServiceController.Token.class)
				)
			),
			@ApiResponse(
				responseCode = "401",
				description = "User is not authenticated - valid credentials are required"
			)
		}
	)
	@GetMapping("token")
	JwtRestServiceController.Token getToken() throws UnauthorizedAccessException;
}
